package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

/** Stand-in for React Native's ViewManager: makes and drives the native views that JS asks for. */
public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** What JS's createView reaches. */
    public final T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public Map<String, Object> getExportedViewConstants() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }
}
