/*
 * Wraps a ReadableMap from JS so each typed getter returns a caller-supplied default when the key
 * is absent, instead of reading a missing field. Only presence is checked. A key that is present
 * but null goes to the underlying getter unchanged, and isNull lets callers test that case first.
 */
package com.galrator.react;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

/**
 * 辅助从 JS 传递过来的 ReadableMap，避免因个别字段缺失导致的问题
 */

public class ReadableMapWrapper {
    final ReadableMap readableMap;

    public ReadableMapWrapper(ReadableMap readableMap) {
        this.readableMap = readableMap;
    }

    public boolean hasKey(String key) {
        return readableMap.hasKey(key);
    }

    public boolean isNull(String key) {
        return readableMap.isNull(key);
    }

    /**
     * For example, getBoolean("flag", false) on an empty map returns false without calling the
     * map's getter.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return hasKey(key) ? readableMap.getBoolean(key) : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        return hasKey(key) ? readableMap.getDouble(key) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return hasKey(key) ? readableMap.getInt(key) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return hasKey(key) ? readableMap.getString(key) : defaultValue;
    }

    public ReadableArray getArray(String key, ReadableArray defaultValue) {
        return hasKey(key) ? readableMap.getArray(key) : defaultValue;
    }

    public ReadableMap getMap(String key, ReadableMap defaultValue) {
        return hasKey(key) ? readableMap.getMap(key) : defaultValue;
    }
}
