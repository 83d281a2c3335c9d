// Stand-in for React Native's DeviceEventManagerModule (react-android), whose runtime can't load on the JVM.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    /** Events that native code sends to JavaScript's device event emitter. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
