// Stand-in for React Native's ReactContextBaseJavaModule, so the module runs on a JVM without React Native.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule() {
    }

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    /** React Native's teardown hook; does nothing unless a module overrides it. */
    @Override
    public void invalidate() {
    }
}
