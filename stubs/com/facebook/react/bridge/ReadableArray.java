package com.facebook.react.bridge;

/** Stand-in for React Native's ReadableArray: an array from JS. */
public interface ReadableArray {
    ReadableMap getMap(int index);
}
