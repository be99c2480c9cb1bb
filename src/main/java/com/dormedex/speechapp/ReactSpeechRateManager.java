/*
 * Exposes a native recording and speech-rate view to React Native as "RNTSpeechRate". Each
 * @ReactProp setter hands one JavaScript prop unchanged to the view. The commands map turns four
 * command names into ids that receiveCommand dispatches, and two bubbling events let the view
 * report back to JavaScript handlers. The application context captured at construction reaches the
 * view only through the save-last-few-seconds command.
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

public class ReactSpeechRateManager extends SimpleViewManager<SpeechRateView> {

    ReactApplicationContext mCallerContext;
    public ReactSpeechRateManager(ReactApplicationContext reactContext){
        mCallerContext = reactContext;
    }

    /**
     * Command ids kept in step with getCommandsMap, because receiveCommand dispatches on the
     * number only; for example, "cancelRecording" arrives as 3.
     */
    private static final int COMMAND_START_RECORDING = 1;
    private static final int COMMAND_STOP_RECORDING = 2;
    private static final int COMMAND_CANCEL_RECORDING = 3;
    private static final int COMMAND_SAVE_LAST_FEW_SECONDS = 4;


    @Override
    protected SpeechRateView createViewInstance(ThemedReactContext reactContext) {
        return new SpeechRateView(reactContext);
    }

    /**
     * The mode is forwarded as an int with no range check here.
     */
    @ReactProp(name = "mode")
    public void setMode(SpeechRateView view, int mode) {
        view.setMode(mode);
    }

    @ReactProp(name = "fileName")
     public void setFileName(SpeechRateView view, String fileName) {
        view.setFileName(fileName);
    }

    /**
     * The JavaScript prop is spelled downsampleFactor while the view method uses DownSample, so
     * renaming either side must keep this mapping.
     */
    @ReactProp(name = "downsampleFactor")
    public void setDownsampleFactor(SpeechRateView view, int downsampleFactor) {
        view.setDownSampleFactor(downsampleFactor);
    }

    @ReactProp(name = "chartPullBackSecs")
    public void setChartPullBackSecs(SpeechRateView view, int pullBackSecs) {
        view.setChartPullBackSecs(pullBackSecs);
    }

    /**
     * Declared as float so that a fractional threshold such as 0.3 reaches the view intact.
     */
    @ReactProp(name = "voiceIdDistThreshold")
    public void setVoiceIdDistThreshold(SpeechRateView view, float voiceIdDistThreshold) {
        view.setVoiceIdDistThreshold(voiceIdDistThreshold);
    }

    @ReactProp(name = "showColouredBackground")
    public void setShowColouredBackground(SpeechRateView view, boolean flag) {
        view.setShowColouredBackground(flag);
    }

    @ReactProp(name = "showColouredFeedback")
    public void setShowColouredFeedback(SpeechRateView view, boolean flag) {
        view.setShowColouredFeedback(flag);
    }

    @ReactProp(name = "showVSpeechLine")
    public void setShowVSpeechLine(SpeechRateView view, boolean flag) {
        view.setShowVSpeechLine(flag);
    }

    @ReactProp(name = "showVSpeechValue")
    public void setShowVSpeechValue(SpeechRateView view, boolean flag) {
        view.setShowVSpeechValue(flag);
    }

    @ReactProp(name = "showContinuousSpectrum")
    public void setShowContinuousSpectrum(SpeechRateView view, boolean flag) { view.setShowContinuousSpectrum(flag); }

    @ReactProp(name = "hapticFeedback")
    public void setHapticFeedback(SpeechRateView view, boolean flag) {
        view.setHapticFeedback(flag);
    }

    @ReactProp(name = "audioFeedback")
    public void setAudioFeedback(SpeechRateView view, boolean flag) {
        view.setAudioFeedback(flag);
    }

    @ReactProp(name = "redThreshold")
    public void setRedThreshold(SpeechRateView view, int redThreshold) {
        view.setRedThreshold(redThreshold);
    }

    @ReactProp(name = "yellowThreshold")
    public void setYellowThreshold(SpeechRateView view, int yellowThreshold) {
        view.setYellowThreshold(yellowThreshold);
    }

    @ReactProp(name = "wpmScale")
    public void setWpmScale(SpeechRateView view, int wpmScale) {
        view.setWpmScale(wpmScale);
    }

    @ReactProp(name = "wpmMin")
    public void setWpmMin(SpeechRateView view, int wpmMin) {
        view.setWpmMin(wpmMin);
    }

    @ReactProp(name = "wpmMax")
    public void setWpmMax(SpeechRateView view, int wpmMax) {
        view.setWpmMax(wpmMax);
    }

    /**
     * Forwarded unchanged; this manager makes no check on which profile values are valid.
     */
    @ReactProp( name = "androidAudioProfile")
    public void setAndroidAudioProfile(SpeechRateView view, int androidAudioProfile) {
        view.setAndroidAudioProfile(androidAudioProfile);
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Registers two bubbling events: the native names topRecordingSaved and topColourUpdate
        // are delivered to the JavaScript props onRecordingSaved and onColourUpdate, and the view
        // must emit exactly these top names for those handlers to fire.
        return MapBuilder.builder()
                .put("topRecordingSaved", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onRecordingSaved")))
                .put("topColourUpdate", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onColourUpdate")))
                .build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "startRecording", COMMAND_START_RECORDING,
                "stopRecording", COMMAND_STOP_RECORDING,
                "cancelRecording", COMMAND_CANCEL_RECORDING,
                "saveLastFewSeconds", COMMAND_SAVE_LAST_FEW_SECONDS);
    }

    @Override
    public void receiveCommand(@NonNull SpeechRateView root, int commandId, @javax.annotation.Nullable ReadableArray args) {

        // Unknown ids fall through with no effect, and args is not read by any command.
        switch (commandId) {
            case COMMAND_START_RECORDING:
                root.startRecording();
                break;
            case COMMAND_STOP_RECORDING:
                // Stop and cancel both end the recording through the same method and differ only
                // in the flag, which is true here and false for cancel.
                root.stopRecording(true);
                break;
            case COMMAND_CANCEL_RECORDING:
                root.stopRecording(false);
                break;
            case COMMAND_SAVE_LAST_FEW_SECONDS:
                // This is the one command that passes the manager's stored application context to
                // the view.
                root.saveLastFewSeconds(mCallerContext);
                break;
        }
    }

    /**
     * Must match the component name used on the JavaScript side.
     */
    @Override
    public String getName() {
        return "RNTSpeechRate";
    }

}
