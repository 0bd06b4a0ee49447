package com.valvobex.utils;

import android.util.Log;

/**
 * Debug log, written only after setDebug(true) (meta-data SS_DEBUG).
 */
public class SDKLogger {

    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
