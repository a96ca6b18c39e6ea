/*
 * Writes messages to logcat under one fixed tag; log and debug both use debug level, info and warn
 * their own.
 */
package com.zalrolin.daram.util;

import android.util.Log;

public final class Logger {
    public static void log(String message) {
        Log.d("HMDLog", message);
    }

    public static void debug(String message) {
        Log.d("HMDLog", message);
    }

    public static void info(String message) {
        Log.i("HMDLog", message);
    }

    public static void warn(String message) {
        Log.w("HMDLog", message);
    }
}
