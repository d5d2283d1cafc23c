// Stand-in for React Native's DeviceEventManagerModule, so the module runs on a JVM without React Native.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JS side that receives the module's events. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
