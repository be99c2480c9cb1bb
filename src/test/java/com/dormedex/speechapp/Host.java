package com.dormedex.speechapp;

import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the React Native host for the tests and the example, over Robolectric's Android. Stand-ins:
 * - JavaScript: a CatalystInstance whose RCTEventEmitter records and prints each event;
 * - the microphone: ShadowAudioRecord reads what speak() queued, and waits while nothing is queued;
 * - the AAC encoder: ShadowMediaCodec's, passing its input through as frames;
 * - the player's decoder: ShadowMediaPlayer takes any file as 60 s of audio.
 */
class Host {
    static final class Event {
        final int viewId;
        final String name;
        final ReadableMap data;

        Event(int viewId, String name, ReadableMap data) {
            this.viewId = viewId;
            this.name = name;
            this.data = data;
        }
    }

    final List<Event> events = new CopyOnWriteArrayList<>();
    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<NativeModule> modules;
    final List<ViewManager> managers;
    final ThemedReactContext themedContext;
    private int nextTag = 11;

    private float[] microphone = new float[0];
    private int written, read;
    private boolean waiting;

    Host() {
        CatalystInstance instance = mock(CatalystInstance.class);
        doReturn(mock(ReactQueueConfiguration.class, RETURNS_MOCKS)).when(instance).getReactQueueConfiguration();
        doReturn(new RCTEventEmitter() {
            @Override
            public void receiveEvent(int viewId, String name, WritableMap data) {
                System.out.println("JS <- " + name + " (view " + viewId + "): " + data);
                events.add(new Event(viewId, name, data));
            }

            @Override
            public void receiveTouches(String name, WritableArray touches, WritableArray changedIndices) {
            }
        }).when(instance).getJSModule(RCTEventEmitter.class);
        context.initializeWithInstance(instance);
        themedContext = new ThemedReactContext(context, activity, null, -1);

        SpeechPackage speechPackage = new SpeechPackage();
        modules = speechPackage.createNativeModules(context);
        managers = speechPackage.createViewManagers(context);

        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] buffer, int offset, int size, boolean blocking) {
                return hear(record, buffer, offset, size);
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(6400, 6400, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @SuppressWarnings("unchecked")
    <T extends ViewManager> T manager(String name) {
        for (ViewManager manager : managers) {
            if (manager.getName().equals(name)) {
                return (T) manager;
            }
        }
        throw new IllegalArgumentException(name);
    }

    <V extends View> V create(ViewManager<V, ?> manager) {
        return create(manager, view -> { });
    }

    /** Creates a view through its manager, as React Native does, sets its props and adds it to the window. */
    <V extends View> V create(ViewManager<V, ?> manager, Consumer<V> props) {
        V view = manager.createView(nextTag++, themedContext, null, null, null);
        props.accept(view);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        idle();
        return view;
    }

    /** A recorder with the props that the app's screen gives it. */
    SpeechRateView createRecorder(ReactSpeechRateManager manager) {
        return create(manager, view -> {
            manager.setYellowThreshold(view, 100);
            manager.setRedThreshold(view, 160);
            manager.setWpmMin(view, 35);
            manager.setWpmMax(view, 250);
            manager.setWpmScale(view, 40);
            manager.setDownsampleFactor(view, 2);
            manager.setChartPullBackSecs(view, 1);
        });
    }

    <V extends View> void command(ViewManager<V, ?> manager, V view, String name) {
        manager.receiveCommand(view, (Integer) manager.getCommandsMap().get(name), null);
    }

    List<Event> events(String name) {
        return events.stream().filter(event -> event.name.equals(name)).collect(Collectors.toList());
    }

    /** Waits for the first event of that name, sent from a recording thread. */
    Event await(String name) throws InterruptedException {
        for (int waited = 0; events(name).isEmpty() && waited < 30000; waited += 5) {
            Thread.sleep(5);
        }
        return events(name).get(0);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Queues samples for the microphone. */
    synchronized void speak(float[]... parts) {
        for (float[] part : parts) {
            microphone = Arrays.copyOf(microphone, written + part.length);
            System.arraycopy(part, 0, microphone, written, part.length);
            written += part.length;
        }
        notifyAll();
    }

    /** Waits until the recording thread has read and handled every queued sample. */
    synchronized void awaitHeard() throws InterruptedException {
        while (read < written || !waiting) {
            wait(5);
        }
    }

    private synchronized int hear(AudioRecord record, float[] buffer, int offset, int size) {
        while (read == written && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            waiting = true;
            try {
                wait(5);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        waiting = false;
        int count = Math.min(size, written - read);
        System.arraycopy(microphone, read, buffer, offset, count);
        read += count;
        return count;
    }
}
