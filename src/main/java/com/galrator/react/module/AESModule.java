/*
 * Bridges text encryption and decryption to JS as promise methods, passing the cipher work and the
 * caller's key to AESUtil. Any exception is printed and becomes a rejection with code -1 carrying
 * the exception, so JS sees failures only through the promise.
 */
package com.galrator.react.module;

import com.galrator.utils.AESUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AESModule extends ReactContextBaseJavaModule {

    public AESModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AESModule";
    }

    @ReactMethod
    public void encrypt(String rawText, String key, Promise promise) {
        try {
            String res = AESUtil.encrypt(rawText, key);
            promise.resolve(res);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("-1", e);
        }
    }

    @ReactMethod
    public void decrypt(String encrypted, String key, Promise promise) {
        try {
            String res = AESUtil.decrypt(encrypted, key);
            promise.resolve(res);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("-1", e);
        }
    }
}
