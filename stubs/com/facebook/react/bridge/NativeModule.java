// Stand-in for React Native's NativeModule (react-android), whose runtime can't load on the JVM.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
