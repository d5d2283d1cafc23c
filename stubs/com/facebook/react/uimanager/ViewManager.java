// Stand-in for React Native's ViewManager, so the module runs on a JVM without React Native.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
