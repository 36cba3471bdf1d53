/*
 * Keeps the base manager's React name and props but builds the sideways-drag-aware layout instead
 * of the stock one.
 */
package com.galrator.react.component;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.swiperefresh.ReactSwipeRefreshLayout;
import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;

public class RCTSwipeRefreshLayoutManager extends SwipeRefreshLayoutManager {

    @Override
    protected ReactSwipeRefreshLayout createViewInstance(ThemedReactContext reactContext) {
        return new RCTSwipeRefreshLayout(reactContext);
    }
}
