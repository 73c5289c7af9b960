/*
 * Static pass-throughs to android.util.Log that keep the caller's tag and level: i, w and e map to
 * Log.i, Log.w and Log.e, and the three-argument e also logs the throwable.
 */
package com.amazon.identity.auth.device.utils;

import android.util.Log;

/**
 * The identity classes' log, written to the Android log under the caller's tag.
 */
public final class MAPLog {
    private MAPLog() {}

    public static void i(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void w(final String tag, final String message) {
        Log.w(tag, message);
    }

    public static void e(final String tag, final String message) {
        Log.e(tag, message);
    }

    public static void e(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
