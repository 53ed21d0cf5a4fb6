/*
 * Wraps android.util.Log so that a message is written only while Constants.isDebugMode is true.
 * Each level has two overloads: one uses the fixed tag "LogUtil" and the other takes the caller's
 * tag.
 */
package com.jalrivik.dctrail.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void i(String msg) {
        if (Constants.isDebugMode) Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (Constants.isDebugMode) Log.i(tag, msg);
    }

    public static void w(String msg) {
        if (Constants.isDebugMode) Log.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (Constants.isDebugMode) Log.w(tag, msg);
    }

    public static void d(String msg) {
        if (Constants.isDebugMode) Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (Constants.isDebugMode) Log.d(tag, msg);
    }

    public static void e(String msg) {
        if (Constants.isDebugMode) Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (Constants.isDebugMode) Log.e(tag, msg);
    }
}
