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

        ReactVoiceIdTrainerManager trainer = host.manager("RNTVoiceIdTrainer");
        System.out.println("Training the owner's voice (120 Hz) for 10 s of speaking");
        VoiceIdTrainerView trainerView = host.create(trainer);
        host.speak(Voice.speech(10.02f, 3, 120)); // 10 s fed to the engine after the first chunk
        host.await("topComplete");
        while (trainerView.mTalkSpeed != null) {
            Thread.sleep(5);
        }

        ReactSpeechRateManager recorder = host.manager("RNTSpeechRate");
        SpeechRateView view = host.createRecorder(recorder);
        recorder.setVoiceIdDistThreshold(view, 0.3f);

        System.out.println("Recording the owner's slow speech (2 s), another voice (2 s, rated as silence)"
                + " and the owner's fast speech (2 s)");
        host.command(recorder, view, "startRecording");
        host.speak(Voice.speech(2, 2, 120), Voice.speech(2, 3, 260), Voice.speech(2, 5, 120));
        host.awaitHeard();
        host.command(recorder, view, "stopRecording");
        assertEquals(1, host.events("topRecordingSaved").size());

        String fileName = host.events("topRecordingSaved").get(0).data.getMap("recordingActivity").getString("filePath");
        System.out.println("Playing " + fileName);
        ReactPlayerManager player = host.manager("RNTPlayer");
        PlayerView playerView = host.create(player, created -> {
            player.setFileName(created, fileName);
            player.setShowColouredFeedback(created, true);
            player.setShowVSpeechLine(created, true);
        });
        host.command(player, playerView, "play");
        System.out.println("Player started: " + playerView.mMediaPlayer.isPlaying());
        host.command(player, playerView, "stop");
    }
}
