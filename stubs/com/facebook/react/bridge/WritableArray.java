// Stand-in for React Native's WritableArray, so the module runs on a JVM without React Native.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);
}
