package com.facebook.react;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for React Native's ReactRootView: the view that a JS app module is started in. */
public class ReactRootView extends FrameLayout {
    private String jsModuleName;

    public ReactRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        jsModuleName = moduleName;
        reactInstanceManager.createReactContext();
    }

    public String getJSModuleName() {
        return jsModuleName;
    }
}
