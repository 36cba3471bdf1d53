package com.facebook.react.common;

/** Stand-in for React Native's LifecycleState: where the host activity is. */
public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
