package com.dormedex.speechapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The package that a React Native app lists: it gives the native module and the three view
 * managers, each built with the context that React Native passes in.
 */
public class SpeechPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new SpeechNativeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new ReactSpeechRateManager(reactContext),
                new ReactPlayerManager(reactContext),
                new ReactVoiceIdTrainerManager(reactContext));
    }
}
