/*
 * Thin wrappers over android.util.Log at debug, info, warn and error levels. The one-argument
 * forms log under the fixed tag, and the two-argument forms pass the caller's tag through.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.util;

import android.util.Log;

/**
 * The call engine's log, under the tag FinLog unless one is given.
 */
public class FinLog {

    private static final String TAG = "FinLog";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Warnings can only be logged with a tag; no untagged form is given.
     */
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
