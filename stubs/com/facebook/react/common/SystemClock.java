package com.facebook.react.common;

/** Stand-in for React Native's SystemClock. */
public class SystemClock {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
