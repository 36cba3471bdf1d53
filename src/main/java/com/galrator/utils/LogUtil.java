/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package com.galrator.utils;

import android.util.Log;

/**
 * 日志打印
 */
public class LogUtil {

    private static final String TAG = "===>";

    /**
     * 日志打印
     */
    public static final void i(String msg) {
        Log.i(TAG, "" + msg);
    }

}
