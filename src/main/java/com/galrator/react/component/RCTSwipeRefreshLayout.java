/*
 * Wraps the React Native swipe-refresh container so that a touch sequence whose sideways travel
 * from the press point exceeds the system touch slop is not intercepted. Sideways gestures are
 * left to the child views, while vertical pulls still reach the base refresh handling.
 */
package com.galrator.react.component;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.views.swiperefresh.ReactSwipeRefreshLayout;

public class RCTSwipeRefreshLayout extends ReactSwipeRefreshLayout {

    private int mTouchSlop;
    /**
     * X of the last ACTION_DOWN; each MOVE measures its distance from this point, not from the
     * previous move.
     */
    private float mPrevX;

    public RCTSwipeRefreshLayout(ReactContext reactContext) {
        super(reactContext);
        mTouchSlop = ViewConfiguration.get(reactContext).getScaledTouchSlop();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mPrevX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                final float eventX = ev.getX();
                float xDiff = Math.abs(eventX - mPrevX);

                // Horizontal drags are left to child views instead of triggering a refresh
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
