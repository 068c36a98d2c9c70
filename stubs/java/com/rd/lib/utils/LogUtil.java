/*
 * Stand-in for LogUtil of the vendor's utility library, which cannot be had here. It is a
 * working replacement for the members this project calls, written from those callers.
 */
package com.rd.lib.utils;

import android.util.Log;

/**
 * Debug logging that goes to {@link Log} only while debugging is enabled.
 */
public final class LogUtil {
    private static volatile boolean debug = false;

    private LogUtil() {
    }

    /** Turns debug logging on or off; it is off until enabled. */
    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    /** Logs at info level when debugging is enabled. */
    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    /** Logs at error level when debugging is enabled. */
    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
