package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

/** Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }

    /** Constants that JS reads without a call. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
