/*
 * Host resume and destroy only record or clear the current activity; React Native's context also
 * tells its lifecycle listeners, which this stub does not hold.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's ReactContext (see README). JS modules are not run: each call made on
 * one is kept, as its method name followed by its arguments, for a caller to read.
 */
public class ReactContext extends ContextWrapper {
    /**
     * A list, so a listener added twice hears each result twice; React Native keeps them in a set
     * and catches their exceptions.
     */
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> jsModuleCalls = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, NativeModule> nativeModules = new LinkedHashMap<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private LayoutInflater inflater;

    public ReactContext(Context base) {
        super(base);
    }

    /** Views inflated from this context return it from getContext(). */
    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) {
                        call.addAll(Arrays.asList(args));
                    }
                    getJSModuleCalls().add(call.toArray());
                    return null;
                }));
    }

    public List<Object[]> getJSModuleCalls() {
        return jsModuleCalls;
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getClass(), module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return nativeModuleInterface.cast(nativeModules.get(nativeModuleInterface));
    }

    public Collection<NativeModule> getNativeModules() {
        return nativeModules.values();
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        currentActivity = new WeakReference<>(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
