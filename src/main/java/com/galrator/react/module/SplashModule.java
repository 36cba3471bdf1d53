/*
 * Gives JS a hide() call that posts a local broadcast with the ACTION_HIDE_SPLASH action. A
 * receiver registered in the app for that action does the hiding, and the call returns without
 * waiting for it.
 */
package com.galrator.react.module;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SplashModule extends ReactContextBaseJavaModule {

    public static final String ACTION_HIDE_SPLASH = "ACTION_HIDE_SPLASH";

    public SplashModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SplashAndroid";
    }

    @ReactMethod
    public void hide() {
        Intent intent = new Intent(ACTION_HIDE_SPLASH);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(intent);
    }
}
