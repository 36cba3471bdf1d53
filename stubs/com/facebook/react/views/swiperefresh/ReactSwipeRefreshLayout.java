package com.facebook.react.views.swiperefresh;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;

/**
 * Stand-in for React Native's ReactSwipeRefreshLayout: takes over a gesture that pulls down past the
 * touch slop, as a pull to refresh does.
 */
public class ReactSwipeRefreshLayout extends FrameLayout {
    private final int touchSlop;
    private float downY;

    public ReactSwipeRefreshLayout(ReactContext reactContext) {
        super(reactContext);
        touchSlop = ViewConfiguration.get(reactContext).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop;
    }
}
