package com.dormedex.speechapp;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's JNI bridge maps, which need Android-only native libraries: the
 * events' maps are plain Java maps.
 */
@Implements(Arguments.class)
public class ArgumentsShadow {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
