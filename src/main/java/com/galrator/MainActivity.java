/*
 * Hosts the React Native screen, choosing a downloaded JS bundle when it is newer than the
 * built-in one, and registering the app's native packages. With developer support off, a splash
 * fragment shows first, and its initialize callback starts React. A local broadcast of
 * SplashModule.ACTION_HIDE_SPLASH later removes the splash. React startup therefore waits for the
 * splash to finish, and the splash stays on top until JS asks for it to be hidden.
 */
package com.galrator;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.galrator.react.AddPackageManager;
import com.galrator.react.module.SplashModule;
import com.galrator.update.Pack;
import com.galrator.update.PreferenceHelpers;
import com.facebook.react.ReactPackage;
import com.lwansbrough.RCTCamera.RCTCameraPackage;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends ReactNativeActivity {
    SplashFragment splashFragment;
    BroadcastReceiver hideSplashReceiver;

    static final String APP_MODULE_NAME = "CYT_CT";

    @Override
    protected String getJSBundleFile() {
        Pack pack = PreferenceHelpers.getJSBundlePack(this);
        // The pack is used only if it is recorded, its file exists and its versionCode exceeds
        // DEFAULT_BUNDLE_VERSION_CODE; otherwise the base class returns null and the bundled asset
        // is loaded.
        if (pack != null && new File(pack.filePath).exists() && pack.versionCode > Pack.DEFAULT_BUNDLE_VERSION_CODE)
            return pack.filePath;
        else
            return super.getJSBundleFile();
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new AddPackageManager(),
                new RCTCameraPackage()
        );
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getUseDeveloperSupport returns false here, so the splash branch is the one that runs;
        // the other branch would start React at once.
        if (getUseDeveloperSupport()) {
            initReactNative(R.id.reactRootView, APP_MODULE_NAME);
        } else {
            // after a recreation the restored splash goes on, so no second one is added
            splashFragment = (SplashFragment) getFragmentManager().findFragmentById(R.id.content_frame);
            if (splashFragment == null) {
                splashFragment = new SplashFragment();
                getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, splashFragment)
                    .commit();
            }

            // The listener is set on every create, including on a restored fragment, so the
            // callback reaches this activity instance.
            splashFragment.setOnInitializeListener(new SplashFragment.OnInitializeListener() {
                @Override
                public void onInitializeFinish() {
                    initReactNative(R.id.reactRootView, APP_MODULE_NAME);
                }
            });

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.registerReceiver(hideSplashReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering before acting makes the removal run at most once per
                    // registration.
                    broadcastManager.unregisterReceiver(this);
                    getFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            .remove(splashFragment)
                            .commit();
                }
            }, new IntentFilter(SplashModule.ACTION_HIDE_SPLASH));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the receiver when the activity ends before the hide broadcast arrives.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideSplashReceiver);
        super.onDestroy();
    }
}
