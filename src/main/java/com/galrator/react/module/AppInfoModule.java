/*
 * Publishes app identity to JS as module constants under the name AppInfo. They are a fixed app id
 * plus the APK version code, the version name and a bundle version code, each read through Utility
 * from the application context.
 */
package com.galrator.react.module;

import com.galrator.utils.Utility;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class AppInfoModule extends ReactContextBaseJavaModule {

    static final String KEY_APPID            = "appId";
    static final String KEY_VERSION_CODE     = "versionCode";
    static final String KEY_VERSION_NAME     = "versionName";
    static final String KEY_BUNDLE_VERSION_CODE = "bundleVersionCode";

    public AppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppInfo";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // React Native reads these constants when the module is set up, so JS sees fixed values
        // for the life of that bridge.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(KEY_APPID, "YOUR_APP_ID");
        constants.put(KEY_VERSION_CODE, Utility.getApkVersionCode(getReactApplicationContext()));
        constants.put(KEY_VERSION_NAME, Utility.getApkVersionName(getReactApplicationContext()));
        constants.put(KEY_BUNDLE_VERSION_CODE, Utility.getBundleVersionCode(getReactApplicationContext()));
        return constants;
    }
}
