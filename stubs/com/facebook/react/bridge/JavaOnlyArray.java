/*
 * Is itself an ArrayList, while React Native's class only wraps a private list.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;

/** Stand-in for React Native's JavaOnlyArray. */
public class JavaOnlyArray extends ArrayList<Object> implements ReadableArray {

    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }
}
