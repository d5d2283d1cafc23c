// Stand-in for React Native's ReactApplicationContext, so the module runs on a JVM without a React
// Native host: the host hands over its Activity and attaches the emitter that stands for JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;
    private DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void attachJSEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        jsEventEmitter = emitter;
    }

    public boolean hasActiveCatalystInstance() {
        return jsEventEmitter != null;
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(jsEventEmitter);
    }
}
