/*
 * Exposes a native playback view to React Native as the component "RNTPlayer". React builds each
 * view through createViewInstance, then passes every JavaScript prop through the matching
 * @ReactProp setter, which hands it unchanged to the view. Commands that JavaScript sends by name
 * are turned into ids by getCommandsMap and dispatched to the view by receiveCommand. The manager
 * keeps no per-view state, so one instance serves every view it creates.
 */
package com.dormedex.speechapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class ReactPlayerManager extends SimpleViewManager<PlayerView> {

    /**
     * Application context supplied at construction by the code that registers this manager.
     */
    ReactApplicationContext mCallerContext;
    public ReactPlayerManager(ReactApplicationContext reactContext){
        mCallerContext = reactContext;
    }

    /**
     * Command ids; each must equal the value paired with its name in getCommandsMap, because
     * receiveCommand switches on the id alone.
     */
    private static final int COMMAND_PLAY = 1;
    private static final int COMMAND_PAUSE = 2;
    private static final int COMMAND_STOP = 3;


    @Override
    protected PlayerView createViewInstance(ThemedReactContext reactContext) {
        return new PlayerView(reactContext);
    }

    /**
     * React calls this whenever the fileName prop is set or changed on the JavaScript side; the
     * setters below work the same way for their own prop names.
     */
    @ReactProp(name = "fileName")
    public void setFileName(PlayerView view, String fileName) {
        view.setFileName(fileName);
    }

    @ReactProp(name = "chartPullBackSecs")
    public void setChartPullBackSecs(PlayerView view, int pullBackSecs) {
        view.setChartPullBackSecs(pullBackSecs);
    }

    @ReactProp(name = "showColouredBackground")
    public void setShowColouredBackground(PlayerView view, boolean flag) {
        view.setShowColouredBackground(flag);
    }

    @ReactProp(name = "showColouredFeedback")
    public void setShowColouredFeedback(PlayerView view, boolean flag) { view.setShowColouredFeedback(flag); }

    @ReactProp(name = "showVSpeechLine")
    public void setShowVSpeechLine(PlayerView view, boolean flag) {
        view.setShowVSpeechLine(flag);
    }

    @ReactProp(name = "showVSpeechValue")
    public void setShowVSpeechValue(PlayerView view, boolean flag) {
        view.setShowVSpeechValue(flag);
    }

    @ReactProp(name = "showContinuousSpectrum")
    public void setShowContinuousSpectrum(PlayerView view, boolean flag) { view.setShowContinuousSpectrum(flag); }

    @ReactProp(name = "redThreshold")
    public void setRedThreshold(PlayerView view, int redThreshold) {
        view.setRedThreshold(redThreshold);
    }

    @ReactProp(name = "yellowThreshold")
    public void setYellowThreshold(PlayerView view, int yellowThreshold) {
        view.setYellowThreshold(yellowThreshold);
    }

    @ReactProp(name = "wpmScale")
    public void setWpmScale(PlayerView view, int wpmScale) {
        view.setWpmScale(wpmScale);
    }

    @ReactProp(name = "wpmMin")
    public void setWpmMin(PlayerView view, int wpmMin) {
        view.setWpmMin(wpmMin);
    }

    @ReactProp(name = "wpmMax")
    public void setWpmMax(PlayerView view, int wpmMax) {
        view.setWpmMax(wpmMax);
    }

    /**
     * Returns an empty map, so this view declares no bubbling events for JavaScript to listen to.
     */
    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        return MapBuilder.builder()
                .build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "play", COMMAND_PLAY,
                "pause", COMMAND_PAUSE,
                "stop", COMMAND_STOP);
    }

    @Override
    public void receiveCommand(@NonNull PlayerView root, int commandId, @javax.annotation.Nullable ReadableArray args) {

        // Ids outside 1 to 3 match no case and are ignored, and args is never read, so extra
        // arguments sent from JavaScript have no effect.
        switch (commandId) {
            case COMMAND_PLAY:
                root.play();
                break;
            case COMMAND_PAUSE:
                root.pause();
                break;
            case COMMAND_STOP:
                root.stop();
                break;
        }
    }

    /**
     * Name JavaScript uses to look up this native component, so it must match the name used on the
     * JavaScript side.
     */
    @Override
    public String getName() {
        return "RNTPlayer";
    }

}
