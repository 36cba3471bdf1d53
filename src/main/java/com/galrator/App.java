/*
 * Application subclass that keeps a static reference to itself and loads native libraries through
 * SoLoader at startup. It then starts InitBundleAssetsService unless preferences record that
 * bundle assets were already set up for the current APK version code.
 */
package com.galrator;

import android.app.Application;
import android.content.Intent;

import com.galrator.update.InitBundleAssetsService;
import com.galrator.update.PreferenceHelpers;
import com.galrator.utils.Utility;
import com.facebook.soloader.SoLoader;

/**
 * Description: App through this class to get the application context.
 */

public class App extends Application{
    private static Application INSTANCE;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        SoLoader.init(this, /* native exopackage */ false);

        initBundleAssetsInBackground();
    }

    public void initBundleAssetsInBackground() {
        // The check is keyed by the APK version code, so after an install with a new code the
        // service runs again.
        if (!PreferenceHelpers.isBundleAssetsInit(getInstance(), Utility.getApkVersionCode(this))) {
            Intent intent = new Intent(this, InitBundleAssetsService.class);
            startService(intent);
        }
    }

    public static Application getInstance(){
        return INSTANCE;
    }
}
