package com.obvabex.fotalib.utils;

import android.util.Log;

/**
 * The upgrade library's log; it writes to android.util.Log only in debug mode.
 */
public final class LogUtils {
    private static final String TAG = "fotalib";
    /**
     * Off by default, so nothing is logged until setDebugMode(true).
     */
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void v(String msg) {
        if (debugMode) {
            Log.v(TAG, msg);
        }
    }
}
