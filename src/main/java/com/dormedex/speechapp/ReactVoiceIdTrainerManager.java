/*
 * Exposes a voice ID training view to React Native as "RNTVoiceIdTrainer". Each view is started as
 * soon as it is created, and JavaScript can start or stop it by command. The view takes no props
 * and reports back through one bubbling event mapped to onComplete.
 */
package com.dormedex.speechapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

public class ReactVoiceIdTrainerManager extends SimpleViewManager<VoiceIdTrainerView> {

    ReactApplicationContext mCallerContext;
    public ReactVoiceIdTrainerManager(ReactApplicationContext reactContext){
        mCallerContext = reactContext;
    }

    private static final int COMMAND_START = 1;
    private static final int COMMAND_STOP = 2;


    @Override
    protected VoiceIdTrainerView createViewInstance(ThemedReactContext reactContext) {

        VoiceIdTrainerView view = new VoiceIdTrainerView(reactContext);
        // start is called before the view is returned, so training begins on creation without
        // JavaScript sending the start command.
        view.start();
        return view;
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // The view's topComplete event reaches JavaScript as the onComplete prop.
        return MapBuilder.builder()
                .put("topComplete", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onComplete")))
                .build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "start", COMMAND_START,
                "stop", COMMAND_STOP);
    }

    @Override
    public void receiveCommand(@NonNull VoiceIdTrainerView root, int commandId, @javax.annotation.Nullable ReadableArray args) {

        // Ids other than 1 and 2 are ignored, and args is not read.
        switch (commandId) {
            case COMMAND_START:
                root.start();
                break;
            case COMMAND_STOP:
                root.stop();
                break;
        }
    }

    @Override
    public String getName() {
        return "RNTVoiceIdTrainer";
    }

}
