/*
 * The context is built synchronously on the caller's thread, each time ReactRootView starts an
 * app, while React Native builds it once on a background thread.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.ViewManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's ReactInstanceManager (see README): opens the JS bundle and creates one
 * context with every package's native modules and view managers; no JS engine runs.
 */
public class ReactInstanceManager {
    private final Builder settings;
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private ReactApplicationContext currentReactContext;
    private LifecycleState lifecycleState;
    private DefaultHardwareBackBtnHandler backBtnHandler;

    private ReactInstanceManager(Builder settings) {
        this.settings = settings;
        lifecycleState = settings.initialLifecycleState;
    }

    public static Builder builder() {
        return new Builder();
    }

    void createReactContext() {
        try (InputStream bundle = settings.jsBundleFile != null ? new FileInputStream(settings.jsBundleFile)
                : settings.application.getAssets().open(settings.bundleAssetName)) {
            bundle.read();
        } catch (IOException e) {
            throw new RuntimeException("Could not open the JS bundle " + getSourceUrl(), e);
        }
        ReactApplicationContext context = new ReactApplicationContext(settings.application);
        context.onHostResume(settings.currentActivity);
        for (ReactPackage reactPackage : settings.packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        currentReactContext = context;
    }

    public String getSourceUrl() {
        return settings.jsBundleFile != null ? settings.jsBundleFile : "assets://" + settings.bundleAssetName;
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    public List<ViewManager> getViewManagers() {
        return viewManagers;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        backBtnHandler = defaultBackButtonImpl;
        lifecycleState = LifecycleState.RESUMED;
        currentReactContext.onHostResume(activity);
    }

    /**
     * The activity is ignored here and the context is not told; React Native checks it matches the
     * current activity.
     */
    public void onHostPause(Activity activity) {
        lifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        lifecycleState = LifecycleState.BEFORE_CREATE;
        currentReactContext.onHostDestroy();
    }

    /** No JS handles the back press here, so it goes back to the activity at once. */
    public void onBackPressed() {
        if (backBtnHandler != null) {
            backBtnHandler.invokeDefaultOnBackPressed();
        }
    }

    /**
     * With no context yet this throws, while React Native skips the call when no context exists.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    /** Developer support is not part of the stand-in. */
    public void showDevOptionsDialog() {
    }

    public static class Builder {
        private final List<ReactPackage> packages = new ArrayList<>();
        private Application application;
        private Activity currentActivity;
        private String jsMainModuleName;
        private boolean useDeveloperSupport;
        private LifecycleState initialLifecycleState = LifecycleState.BEFORE_CREATE;
        private String jsBundleFile;
        private String bundleAssetName;

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setCurrentActivity(Activity activity) {
            currentActivity = activity;
            return this;
        }

        public Builder setJSMainModuleName(String jsMainModuleName) {
            this.jsMainModuleName = jsMainModuleName;
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            this.useDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            this.initialLifecycleState = initialLifecycleState;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            packages.add(reactPackage);
            return this;
        }

        public Builder setJSBundleFile(String jsBundleFile) {
            this.jsBundleFile = jsBundleFile;
            return this;
        }

        public Builder setBundleAssetName(String bundleAssetName) {
            this.bundleAssetName = bundleAssetName;
            return this;
        }

        /**
         * No checks run here; React Native's build rejects a missing application or bundle source,
         * which here fails only later, in createReactContext.
         */
        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
