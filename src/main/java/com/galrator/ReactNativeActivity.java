/*
 * Abstract activity that builds a single ReactInstanceManager on demand and forwards lifecycle,
 * back, result and key events to it. Subclasses supply the packages, the developer-support flag
 * and, optionally, a bundle file path. initReactNative must be called to create the manager. Until
 * then each forwarding method does nothing or falls back to default Activity behaviour.
 */
package com.galrator;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.List;

public abstract class ReactNativeActivity extends Activity implements DefaultHardwareBackBtnHandler {
    /**
     * Null until initReactNative runs; every override below checks it before forwarding.
     */
    ReactInstanceManager reactInstanceManager;

    protected abstract List<ReactPackage> getPackages();
    protected abstract boolean getUseDeveloperSupport();
    /**
     * Null means the bundle asset named by Constants.DEFAULT_BUNDLE_NAME is loaded instead.
     */
    protected String getJSBundleFile() {
        return null;
    }

    protected void initReactNative(@IdRes int reactRootViewId, @NonNull String moduleName) {
        initReactNative(findViewById(reactRootViewId), moduleName);
    }

    protected void initReactNative(@NonNull ReactRootView rootView, @NonNull String moduleName) {
        // A second call does nothing, so the root view is started at most once per activity
        // instance.
        if (reactInstanceManager == null) {
            ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                    .setApplication(getApplication())
                    .setCurrentActivity(this)
                    .setJSMainModuleName("index.android")
                    .setUseDeveloperSupport(getUseDeveloperSupport())
                    .setInitialLifecycleState(LifecycleState.RESUMED);

            List<ReactPackage> packages = getPackages();
            if (packages != null) {
                for (ReactPackage pack: packages) {
                    builder.addPackage(pack);
                }
            }

            // A non-null path from the subclass takes priority over the bundled asset.
            if (getJSBundleFile() != null)
                builder.setJSBundleFile(getJSBundleFile());
            else
                builder.setBundleAssetName(Constants.DEFAULT_BUNDLE_NAME);

            reactInstanceManager = builder.build();

            rootView.startReactApplication(reactInstanceManager, moduleName);
            // The manager was built in the RESUMED state; this call hands it the current activity
            // and this back-button handler.
            reactInstanceManager.onHostResume(this, this);
        }
    }

    @Override
    protected void onPause() {
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostResume(this, this);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // React receives the back press first; when JS does not handle it, React calls
        // invokeDefaultOnBackPressed.
        if (reactInstanceManager != null) {
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (reactInstanceManager != null) {
            reactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the developer menu only when developer support is on and React has
        // started.
        if (getUseDeveloperSupport() && keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
            reactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Calls Activity's handler directly, skipping this class's override, so the press is not
        // sent back to React.
        super.onBackPressed();
    }
}
