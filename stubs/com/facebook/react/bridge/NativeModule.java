// Stand-in for React Native's NativeModule, so the module runs on a JVM without React Native.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
