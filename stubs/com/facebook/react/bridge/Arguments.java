// Stand-in for React Native's Arguments (react-android), whose native maps can't load on the JVM.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap();
    }
}
