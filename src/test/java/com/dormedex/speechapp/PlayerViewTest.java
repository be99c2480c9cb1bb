package com.dormedex.speechapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    private final Host host = new Host();
    private final ReactPlayerManager manager = host.manager("RNTPlayer");

    /** An 8 s recording in the recorder's formats, with fewer rate points than the view has columns: 3.2 s slow, 1.6 s silent, 3.2 s fast. */
    private PlayerView showRecording() throws IOException {
        String base = host.activity.getFilesDir() + "/1000";
        try (DataOutputStream vSpeech = new DataOutputStream(new FileOutputStream(base + ".vspeech"));
             DataOutputStream va = new DataOutputStream(new FileOutputStream(base + ".va"))) {
            for (int i = 0; i < 200; i++) {
                vSpeech.writeFloat(i * 0.04f);
                vSpeech.writeFloat(i < 80 ? 80 : i < 120 ? 0 : 200);
                va.writeFloat(i < 80 || i >= 120 ? 0.8f : 0);
                va.writeFloat(i < 80 || i >= 120 ? 0.8f : 0);
            }
        }
        new FileOutputStream(base + ".aac").close();
        PlayerView view = host.create(manager, player -> {
            manager.setFileName(player, "1000.aac");
            manager.setYellowThreshold(player, 100);
            manager.setRedThreshold(player, 160);
            manager.setShowColouredFeedback(player, true);
            manager.setShowVSpeechLine(player, true);
        });
        view.draw(new DrawnCanvas());
        return view;
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void drawsTheRecordingFittedToTheWidth() throws IOException {
        PlayerView view = showRecording();
        DrawnCanvas canvas = new DrawnCanvas();
        view.draw(canvas);

        List<Integer> bands = new ArrayList<>();
        List<DrawnCanvas.Op> wpmLine = new ArrayList<>();
        int waveform = 0;
        String texts = "";
        for (DrawnCanvas.Op op : canvas.ops) {
            if (op.kind.equals("rect") && op.at[0] >= 0) {
                bands.add(op.color);
            } else if (op.kind.equals("line") && op.color == Color.WHITE) {
                wpmLine.add(op);
            } else if (op.kind.equals("line")) {
                waveform++;
            } else if (op.kind.equals("text")) {
                texts += op.text;
            }
        }
        // The background, then one band for each zone: slow, silent, fast.
        assertEquals(List.of(Color.argb(13, 0, 0, 0), Color.argb(255, 26, 201, 236),
                Color.argb(20, 255, 255, 255), Color.argb(255, 220, 52, 72)), bands);
        assertEquals(view.getWidth() - 1, wpmLine.size());
        float height = view.getHeight() - 40;
        assertEquals(height - 80 / 150f * (height - 1.25f), wpmLine.get(0).at[1], 0.01);
        assertEquals(height - 200 / 150f * (height - 1.25f), wpmLine.get(wpmLine.size() - 1).at[3], 0.01);
        assertEquals(view.getWidth() / 5, waveform);
        assertEquals("-00:07", texts);
    }

    @Test
    public void commandsDriveTheMediaPlayer() throws IOException {
        PlayerView view = showRecording();
        host.command(manager, view, "play");
        MediaPlayer first = view.mMediaPlayer;
        assertEquals(State.STARTED, state(first));
        host.command(manager, view, "pause");
        assertEquals(State.PAUSED, state(first));
        host.command(manager, view, "stop");
        assertNull(view.mMediaPlayer);
        assertEquals(State.END, state(first));
        host.command(manager, view, "play");
        assertNotSame(first, view.mMediaPlayer);
        assertEquals(State.STARTED, state(view.mMediaPlayer));
        host.command(manager, view, "stop");
    }

    @Test
    public void playWithoutItsRecordingStartsNothing() throws IOException {
        PlayerView view = showRecording();
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.activity.getFilesDir() + "/1000.aac"), new FileNotFoundException());
        host.command(manager, view, "play");
        assertNull(view.mMediaPlayer);
        assertTrue(!view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void touchScrubsThroughTheRecording() throws IOException {
        PlayerView view = showRecording();
        assertTrue(!view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        host.command(manager, view, "play");
        MediaPlayer player = view.mMediaPlayer;

        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(State.PAUSED, state(player));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, 10, 0));
        host.idle();
        assertEquals(3980, player.getCurrentPosition());
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, 10, 0));
        assertEquals(State.STARTED, state(player));

        host.command(manager, view, "pause");
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(State.PAUSED, state(player));
        host.command(manager, view, "stop");
    }
}
