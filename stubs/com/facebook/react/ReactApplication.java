// Stand-in for React Native's ReactApplication (react-android), whose runtime can't load on the JVM.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
