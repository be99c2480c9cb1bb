package com.dormedex.speechapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: Host plays the React Native app that lists SpeechPackage, and every event that
 * reaches JavaScript is printed. Run it with `mvn -q test -Dtest=SpeechAppExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechAppExample {

    @Test
    public void recordSpeech() throws InterruptedException {
        Host host = new Host();
        System.out.println("Native modules: " + host.modules.get(0).getName());
        for (com.facebook.react.uimanager.ViewManager manager : host.managers) {
            System.out.println("View manager: " + manager.getName() + " commands " + manager.getCommandsMap());
        }

        ReactSpeechRateManager recorder = host.manager("RNTSpeechRate");
        SpeechRateView view = host.create(recorder);
        recorder.setYellowThreshold(view, 100);
        recorder.setRedThreshold(view, 160);
        recorder.setWpmMin(view, 35);
        recorder.setWpmMax(view, 250);
        recorder.setDownsampleFactor(view, 2);
        recorder.setChartPullBackSecs(view, 1);

        System.out.println("Recording 2 s of slow speech, 1 s of silence and 2 s of fast speech");
        host.command(recorder, view, "startRecording");
        host.speak(Voice.speech(2, 2, 120), new float[16000], Voice.speech(2, 5, 120));
        host.awaitHeard();
        host.command(recorder, view, "stopRecording");
        assertEquals(1, host.events("topRecordingSaved").size());
    }
}
