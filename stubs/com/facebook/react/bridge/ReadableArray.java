// Stand-in for React Native's ReadableArray, so the module runs on a JVM without React Native.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);
}
