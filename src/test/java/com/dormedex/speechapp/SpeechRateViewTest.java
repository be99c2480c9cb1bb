package com.dormedex.speechapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;

import com.facebook.react.bridge.ReadableMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SpeechRateViewTest {
    private final Host host = new Host();
    private final ReactSpeechRateManager manager = host.manager("RNTSpeechRate");
    private final SpeechRateView view = host.createRecorder(manager);

    private void record(float[]... speech) throws InterruptedException {
        host.command(manager, view, "startRecording");
        host.speak(speech);
        host.awaitHeard();
    }

    private static float[] readFloats(File file) throws IOException {
        float[] values = new float[(int) (file.length() / 4)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readFloat();
            }
        }
        return values;
    }

    private float lastWpm() {
        return view.mVSpeechForPosition.get(view.mVSpeechForPosition.size() - 1).getValue();
    }

    @Test
    public void startRecordingShowsLiveUpdatesFromTheEngine() throws InterruptedException {
        record(Voice.speech(3, 3, 120));
        // The first point at 0 s, then an update every 40 ms of the audio after the first chunk.
        assertEquals(1 + 74, view.mVSpeechForPosition.size());
        assertEquals(2.96f, view.mVSpeechForPosition.get(74).getTime(), 0.001f);
        assertEquals(120, lastWpm(), 20);
        assertEquals(view.mVoiceActivity.size() / 2, view.mDownSampledVoiceActivity.size());
        assertTrue(view.mDownSampledVoiceActivity.get(70) > 0.5f);
        view.draw(new DrawnCanvas());
        host.command(manager, view, "cancelRecording");
    }

    @Test
    public void silenceIsDrawnTranslucentWhite() throws InterruptedException {
        manager.setShowColouredFeedback(view, true);
        view.draw(new DrawnCanvas()); // on screen before recording, so the time axis has its width
        record(Voice.speech(2, 2, 120), new float[32000]);
        DrawnCanvas canvas = new DrawnCanvas();
        view.draw(canvas);
        host.command(manager, view, "cancelRecording");

        List<Integer> colours = new java.util.ArrayList<>();
        for (DrawnCanvas.Op op : canvas.ops) {
            colours.add(op.kind.equals("rect") ? op.color : 0);
        }
        assertTrue(colours.contains(Color.argb(20, 255, 255, 255)));
        // The last band, drawn first, is the trailing silence.
        assertEquals(Color.argb(20, 255, 255, 255), (int) colours.get(1));
        // It spans the whole 2 s of silence, at 25 units a second.
        DrawnCanvas.Op silence = canvas.ops.get(1);
        assertEquals(50, silence.at[2] - silence.at[0], 2);
    }

    @Test
    public void eachDownSampledPointAveragesItsOwnRawPoints() throws InterruptedException {
        manager.setDownsampleFactor(view, 3);
        record(Voice.speech(1, 3, 120), new float[16000]);
        host.command(manager, view, "cancelRecording");

        assertEquals(view.mVoiceActivity.size() / 3, view.mDownSampledVoiceActivity.size());
        for (int i = 0; i < view.mDownSampledVoiceActivity.size(); i++) {
            float sum = view.mVoiceActivity.get(3 * i) + view.mVoiceActivity.get(3 * i + 1) + view.mVoiceActivity.get(3 * i + 2);
            assertEquals(sum / 3, view.mDownSampledVoiceActivity.get(i), 1e-6f);
        }
    }

    @Test
    public void stopRecordingSavesTheFilesAndReportsTheZones() throws Exception {
        record(Voice.speech(3, 2, 120), Voice.speech(3, 5, 120));
        int points = view.mVSpeechForPosition.size();
        List<Throwable> recordingThreadErrors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> recordingThreadErrors.add(error));
        try {
            host.command(manager, view, "stopRecording");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), recordingThreadErrors);

        List<Host.Event> saved = host.events("topRecordingSaved");
        assertEquals(1, saved.size());
        assertEquals(view.getId(), saved.get(0).viewId);
        ReadableMap activity = saved.get(0).data.getMap("recordingActivity");
        assertTrue(activity.getDouble("greenPercentage") > 30);
        assertTrue(activity.getDouble("redPercentage") > 30);
        assertEquals(100, activity.getDouble("greenPercentage") + activity.getDouble("yellowPercentage")
                + activity.getDouble("redPercentage") + activity.getDouble("silencePercentage"), 0.01);
        assertEquals(100.0 / points, activity.getDouble("silencePercentage"), 0.01);
        assertEquals(140, activity.getDouble("averageWpm"), 25);
        assertTrue(activity.getDouble("stdDev") > 30);
        assertEquals(6.0, activity.getDouble("durationSecs"), 0.05);

        File aac = new File(host.activity.getFilesDir(), activity.getString("filePath"));
        byte[] bytes = Files.readAllBytes(aac.toPath());
        int frames = 0;
        for (int at = 0; at < bytes.length; frames++) {
            assertEquals((byte) 0xFF, bytes[at]);
            assertEquals((byte) 0xF1, bytes[at + 1]);
            at += ((bytes[at + 3] & 0x3) << 11) | ((bytes[at + 4] & 0xFF) << 3) | ((bytes[at + 5] & 0xFF) >> 5);
        }
        assertTrue(frames >= 6 * 50 - 1);
        float[] vSpeech = readFloats(new File(aac.getPath().replace(".aac", ".vspeech")));
        assertEquals(2 * points, vSpeech.length);
        assertEquals(view.mVSpeechForPosition.get(points - 1).getValue(), vSpeech[2 * points - 1], 0);
        assertEquals(2 * points, readFloats(new File(aac.getPath().replace(".aac", ".va"))).length);
    }

    @Test
    public void cancelRecordingSavesNothing() throws InterruptedException {
        record(Voice.speech(1, 3, 120));
        host.command(manager, view, "cancelRecording");
        String[] files = host.activity.getFilesDir().list();
        for (String file : files) {
            assertFalse(file, file.endsWith(".vspeech") || file.endsWith(".va"));
        }
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void colouredBackgroundSendsTheEasedColour() throws InterruptedException {
        manager.setShowColouredBackground(view, true);
        record(Voice.speech(3, 5, 120));
        host.command(manager, view, "cancelRecording");

        List<Host.Event> updates = host.events("topColourUpdate");
        assertTrue(updates.size() > 10);
        double previousAlpha = 0;
        for (Host.Event update : updates) {
            double alpha = update.data.getMap("colour").getDouble("alpha");
            assertTrue(alpha >= previousAlpha);
            previousAlpha = alpha;
        }
        ReadableMap last = updates.get(updates.size() - 1).data.getMap("colour");
        assertTrue(last.getDouble("alpha") > 0.9);
        assertTrue(last.getDouble("red") > 0.6 && last.getDouble("green") < 0.2);
    }

    @Test
    public void fastSpeechVibratesAndBeeps() throws InterruptedException {
        manager.setHapticFeedback(view, true);
        manager.setAudioFeedback(view, true);
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        record(Voice.speech(2, 2, 120));
        assertNull(view.mBeepPlayer);

        host.speak(Voice.speech(3, 5, 120));
        host.awaitHeard();
        host.command(manager, view, "cancelRecording");
        assertArrayEquals(new long[]{0, 200, 100, 200}, shadowOf(vibrator).getPattern());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(view.mBeepPlayer).getState());
    }

    @Test
    public void anotherVoiceIsRatedAsSilence() throws Exception {
        Voice.write(new File(host.activity.getFilesDir(), "training_audio_v1.raw"), Voice.speech(3, 3, 120));
        ((SpeechNativeModule) host.modules.get(0)).checkTalkSpeedVersion(0, args -> { });
        manager.setVoiceIdDistThreshold(view, 0.3f);

        record(Voice.speech(2, 3, 300));
        for (SpeechRateView.VSpeechTimeValue point : view.mVSpeechForPosition) {
            assertEquals(0, point.getValue(), 0);
        }
        host.speak(Voice.speech(2, 3, 120));
        host.awaitHeard();
        assertEquals(120, lastWpm(), 30);

        manager.setVoiceIdDistThreshold(view, 2f);
        host.speak(Voice.speech(1, 3, 300));
        host.awaitHeard();
        assertEquals(0, lastWpm(), 0);
        view.draw(new DrawnCanvas());
        host.speak(Voice.speech(1, 3, 300));
        host.awaitHeard();
        assertTrue(lastWpm() > 0);
        host.command(manager, view, "cancelRecording");
    }

    @Test
    public void saveLastFewSecondsMailsTheEnginesAudio() throws Exception {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(mail, send);

        float[] speech = Voice.speech(1, 3, 120);
        record(speech);
        host.command(manager, view, "saveLastFewSeconds");
        host.command(manager, view, "cancelRecording");

        float[] state = readFloats(new File(host.activity.getFilesDir(), "debug_state.bin"));
        assertArrayEquals(java.util.Arrays.copyOfRange(speech, 320, speech.length), state, 0);
        Intent sent = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertFalse(sent.getStringExtra(Intent.EXTRA_SUBJECT).isEmpty());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Device: "));
        List<Uri> attachments = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.dormedex.speechapp.provider/files/debug_state.bin"), attachments.get(0));
    }
}
