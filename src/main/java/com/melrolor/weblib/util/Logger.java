package com.melrolor.weblib.util;

import android.util.Log;

/**
 * Log lines of the web host; calls without a tag use "GZYX".
 */
public class Logger {
    private static final String TAG = "GZYX";

    /**
     * No level or build check here: every call reaches the platform log.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }
}
