// Stand-in for React Native's Callback, so the module runs on a JVM without React Native.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
