/*
 * Rebuilds the stored voice ID profile when the native TalkSpeed library reports a version that
 * differs from the one the app holds. On a mismatch, checkTalkSpeedVersion calls
 * refreshVoiceIdProfile. That method reads the saved training audio and feeds it chunk by chunk
 * into a new TalkSpeed instance. It then writes the resulting profile as floats to the app's files
 * directory and frees the native instance. The module is its own TalkSpeed delegate and discards
 * every rate callback.
 */
package com.dormedex.speechapp;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SpeechNativeModule extends ReactContextBaseJavaModule implements TalkSpeedDelegate {

    SpeechNativeModule(ReactApplicationContext context) {
        super(context);
    }

   /**
    * Fixed settings used only to build the TalkSpeed instance in refreshVoiceIdProfile.
    */
   static private int WPM_MIN = 35;
    static private int WPM_MAX = 150;
    static private int RATE_UPDATE_MS = 40;
    static private int WPM_SCALE = 40;
    static private int SPEECH_RATE_DELAY_MSECS = 4000;
    static private float VOICE_ID_DIST_THRESHOLD = 0.3f;
    static private int CHUNK_NUM_SAMPLES = 320;        //  Audio will be processed in chunks of this many samples
    static private String VOICE_ID_PROFILE_FILE_NAME = "voice_id_profile.dat";
    static private String AUDIO_FILE_NAME = "training_audio_v1.raw";


    @ReactMethod
    public void checkTalkSpeedVersion(double versionFromApp, Callback currentVersionCallback) {

        int currentVersionFromNativeLibrary = TalkSpeed.getVersion();

        // The JavaScript number is truncated to int before the comparison, so 3.9 counts as 3;
        // when the versions match, the callback is never invoked.
        if (((int) versionFromApp) != currentVersionFromNativeLibrary) {
            System.out.println("HFA: " + versionFromApp + " != " + currentVersionFromNativeLibrary + " => retrain");
            // Retraining runs synchronously before the callback, and the callback still fires when
            // refreshVoiceIdProfile returns early because no training audio exists.
            refreshVoiceIdProfile();

            System.out.println("HFA: currentVersionCallback(" + currentVersionFromNativeLibrary + ")");
            currentVersionCallback.invoke(currentVersionFromNativeLibrary);
        }
    }

    private byte[] readFile(String audioFile) {
        // Starts empty, so any exception, such as a missing file, makes the method return a
        // zero-length array instead of throwing.
        byte[] audioData = new byte[0];
        try {
            File file = new File(audioFile);
            InputStream inputStream = new FileInputStream(file);
            audioData = new byte[(int) file.length()];
            inputStream.read(audioData);
            inputStream.close();

        } catch (Exception e) {
            System.out.println("Error is:" + e.getMessage());
        }

        return audioData;
    }

    private void refreshVoiceIdProfile() {


        String audioFilePath = this.getReactApplicationContext().getFilesDir() + "/" + AUDIO_FILE_NAME;
        System.out.println("HFA: Loading Voice ID training audio file: " + audioFilePath);

        byte[] audioFileData = readFile(audioFilePath);
        System.out.println("HFA: audioData.length: " + audioFileData.length);

        // Each sample is a 4-byte big-endian float, as read by DataInputStream.readFloat; for
        // example, 12,802 bytes give 3,200 samples and the 2 leftover bytes are ignored.
        long numValuesToRead = audioFileData.length / 4;

        // With no audio the method returns before creating a native instance, leaving any existing
        // profile file untouched.
        if (numValuesToRead == 0) {
            System.out.println("HFA: Voice ID training audio file unavailable.");
            return;
        }

        TalkSpeed talkspeed = new TalkSpeed(WPM_MIN, WPM_MAX, RATE_UPDATE_MS, WPM_SCALE, SPEECH_RATE_DELAY_MSECS, VOICE_ID_DIST_THRESHOLD, true, this);

        List<Float> sampleBuffer = new ArrayList<>(CHUNK_NUM_SAMPLES);
        long numValuesRead = 0;

        ByteArrayInputStream resourceStream = new ByteArrayInputStream(audioFileData);
        DataInputStream dataInputStream = new DataInputStream(resourceStream);


        // Every full chunk is fed, and a final partial chunk of fewer than 320 samples is not. For
        // example, 3,200 samples feeds 10 chunks, and 3,300 samples feeds the same 10.
        while (numValuesToRead - numValuesRead >= CHUNK_NUM_SAMPLES) {
            try {
                sampleBuffer.clear();
                for (int i = 0; i < CHUNK_NUM_SAMPLES; i++) {
                    sampleBuffer.add(dataInputStream.readFloat());
                }

                int feedResult = talkspeed.feedAudio(sampleBuffer);
                // A nonzero feed result is passed on as a zero reading to onTalkSpeed, which does
                // nothing in this class.
                if (feedResult != 0) {
                    onTalkSpeed(0.0f, 0.0f);
                }

                numValuesRead += CHUNK_NUM_SAMPLES;
            } catch (IOException exception) {
                exception.printStackTrace();
                break;
            }
        }



        System.out.println("HFA: SpeechNativeModule: talkspeed.getVoiceId()");
        float[] profile = talkspeed.getVoiceId();
        System.out.println("HFA: SpeechNativeModule: talkspeed.getVoiceId => profile[" + profile.length + "]");


        String voiceIdProfilePath = this.getReactApplicationContext().getFilesDir() + "/" + VOICE_ID_PROFILE_FILE_NAME;
        System.out.println("Voice ID profile file path: " + voiceIdProfilePath);
        System.out.println("data.length: " + profile.length);

        // FileOutputStream replaces any earlier profile, and the floats are written big-endian one
        // after another, so the file holds 4 bytes per profile value.
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(voiceIdProfilePath))) {
            System.out.println("-------------");
            for (int i = 0; i < profile.length; i++) {
                dos.writeFloat(profile[i]);
                System.out.println("profile[" + i + "] = " + profile[i]);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        System.out.println("HFA: SpeechNativeModule: talkspeed.destroy()");
        // Releases the native instance; this line is reached on every path after the TalkSpeed is
        // created, since neither catch block rethrows.
        talkspeed.destroy();
        System.out.println("HFA: SpeechNativeModule: talkspeed out of scope");

    }


    @Override
    public String getName() {
        return "SpeechNativeModule";
    }

    @Override
    public void onTalkSpeed( float voiceActivity, float wpm) {
        return;
    }

}
