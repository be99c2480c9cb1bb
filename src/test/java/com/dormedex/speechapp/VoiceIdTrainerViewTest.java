package com.dormedex.speechapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceIdTrainerViewTest {
    private final Host host = new Host();
    private final ReactVoiceIdTrainerManager manager = host.manager("RNTVoiceIdTrainer");
    private final File profile = new File(host.activity.getFilesDir(), "voice_id_profile.dat");
    private final File audio = new File(host.activity.getFilesDir(), "training_audio_v1.raw");

    @Test
    public void trainingCompletesAfterTenSecondsOfSpeaking() throws InterruptedException {
        VoiceIdTrainerView view = host.create(manager);
        float[] speech = Voice.speech(11, 3, 120);
        host.speak(Voice.speech(0.5f, 3, 120), new float[16000], speech);

        Host.Event complete = host.await("topComplete");
        assertEquals(view.getId(), complete.viewId);
        assertEquals(120, complete.data.getMap("voiceIdTrainingActivity").getDouble("averageWpm"), 20);
        while (view.mTalkSpeed != null) {
            Thread.sleep(5); // the recording thread saves the files after the event
        }
        assertEquals(8 * 4, profile.length());
        // Silence does not count: 0.5 s of speech, 1 s of silence, then 9.5 s more of speech are
        // heard, less the 40 ms update that straddles the pause and counts as spoken, plus the last
        // chunk, which waits to be fed.
        assertEquals(4 * (11 * 16000 - 640 + 320), audio.length());

        DrawnCanvas canvas = new DrawnCanvas();
        view.draw(canvas);
        String texts = "";
        int lines = 0;
        for (DrawnCanvas.Op op : canvas.ops) {
            texts += op.text + " ";
            lines += op.kind.equals("line") ? 1 : 0;
        }
        assertTrue(texts, texts.contains("00:10:00"));
        assertTrue(lines > 10);

        // A second session counts from zero: the rest of the speech is short of 10 s.
        host.command(manager, view, "start");
        canvas = new DrawnCanvas();
        view.draw(canvas);
        host.command(manager, view, "stop");
        assertTrue(canvas.ops.stream().noneMatch(op -> "00:10:00".equals(op.text)));
    }

    @Test
    public void loudSoundWithoutSpeechCompletesWithAZeroAverage() throws InterruptedException {
        VoiceIdTrainerView view = host.create(manager);
        for (int update = 0; update < 250; update++) {
            view.onTalkSpeed(1, 0); // as the engine rates loud sound that holds no speech
        }
        host.speak(new float[320]);
        Host.Event complete = host.await("topComplete");
        assertEquals(0, complete.data.getMap("voiceIdTrainingActivity").getDouble("averageWpm"), 0);
        while (view.mTalkSpeed != null) {
            Thread.sleep(5);
        }
    }

    @Test
    public void stopEndsTrainingEarlyAndStillSaves() throws InterruptedException {
        VoiceIdTrainerView view = host.create(manager);
        host.speak(Voice.speech(3, 3, 120));
        host.awaitHeard();
        host.command(manager, view, "stop");

        assertEquals(8 * 4, profile.length());
        assertEquals(4 * 3 * 16000, audio.length());
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void silenceAloneLeavesNoProfile() throws InterruptedException {
        VoiceIdTrainerView view = host.create(manager);
        host.speak(new float[32000]);
        host.awaitHeard();
        host.command(manager, view, "stop");

        assertTrue(!profile.exists());
        assertEquals(4 * 32000, audio.length());
    }
}
