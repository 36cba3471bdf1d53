/*
 * Unlike React Native's manager, handles no props like refreshing.
 */
package com.facebook.react.views.swiperefresh;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

/** Stand-in for React Native's SwipeRefreshLayoutManager. */
public class SwipeRefreshLayoutManager extends ViewManager<ReactSwipeRefreshLayout> {

    @Override
    public String getName() {
        return "AndroidSwipeRefreshLayout";
    }

    @Override
    protected ReactSwipeRefreshLayout createViewInstance(ThemedReactContext reactContext) {
        return new ReactSwipeRefreshLayout(reactContext);
    }
}
