// Stand-in for React Native's ReadableMap, so the module runs on a JVM without React Native.
package com.facebook.react.bridge;

public interface ReadableMap {
}
