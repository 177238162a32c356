package com.syledex;

import android.util.Log;

/**
 * Wrapper over android.util.Log. Every call is dropped unless SyledexConfig.LogsEnabled is true.
 */
public class SyledexLog {

    public static void d(String tag, String msg) {
        if (!SyledexConfig.LogsEnabled) return;
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (!SyledexConfig.LogsEnabled) return;
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (!SyledexConfig.LogsEnabled) return;
        Log.e(tag, msg);
    }
}
