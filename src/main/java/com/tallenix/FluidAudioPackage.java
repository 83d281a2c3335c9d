/*
 * Hands React Native one native module, a FluidAudioBridge built on the context it is given, so
 * the host can register that module under its name.
 */
package com.tallenix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Hands FluidAudioBridge to the React Native host. */
public class FluidAudioPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new FluidAudioBridge(reactContext));
    }
}
