// Stand-in for React Native's ReactContext (react-android), whose runtime can't load on the JVM.
// It keeps the native modules by name and hands each emitted event to the JavaScript side's listeners.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private final Map<String, NativeModule> mNativeModules = new HashMap<>();
    private final List<RCTDeviceEventEmitter> mJSListeners = new ArrayList<>();
    private final RCTDeviceEventEmitter mEmitter = (eventName, data) -> {
        for (RCTDeviceEventEmitter listener : mJSListeners) {
            listener.emit(eventName, data);
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }

    /** The JavaScript side's subscription to the events that native modules emit. */
    public void addJSListener(RCTDeviceEventEmitter listener) {
        mJSListeners.add(listener);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEmitter);
    }
}
