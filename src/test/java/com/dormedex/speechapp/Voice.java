package com.dormedex.speechapp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Synthesized speech for the tests: 16 kHz samples of a voiced tone (a pitch with its harmonics
 * up to 4 kHz) whose loudness rises and falls a given number of times a second, one syllable each.
 */
final class Voice {
    static float[] speech(float seconds, float syllablesPerSecond, float pitchHz) {
        float[] samples = new float[(int) (seconds * 16000)];
        for (int i = 0; i < samples.length; i++) {
            double t = i / 16000.0;
            double loudness = 0.6 - 0.4 * Math.cos(2 * Math.PI * syllablesPerSecond * t);
            double tone = 0;
            for (int h = 1; h * pitchHz < 4000; h++) {
                tone += Math.sin(2 * Math.PI * pitchHz * h * t) / h;
            }
            samples[i] = (float) (0.3 * loudness * tone);
        }
        return samples;
    }

    /** Writes samples as big-endian floats, the app's raw audio format. */
    static void write(File file, float[] samples) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (float sample : samples) {
                out.writeFloat(sample);
            }
        }
    }
}
