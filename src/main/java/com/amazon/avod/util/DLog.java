/*
 * Static helpers that write to the Android log under the fixed tag "Graphics": plain warnings,
 * String.format-built warnings, and errors carrying a throwable's stack trace.
 */
package com.amazon.avod.util;

import android.util.Log;

/**
 * Logging for the image cache layer. Formatted messages take their arguments as in
 * String.format.
 */
public final class DLog {
    private static final String TAG = "Graphics";

    private DLog() {
    }

    public static void warn(final String message) {
        Log.w(TAG, message);
    }

    public static void warnf(final String format, final Object... args) {
        // Unlike warn, this formats the message, so a literal percent sign must be written as %%.
        Log.w(TAG, String.format(format, args));
    }

    public static void exception(final Throwable throwable, final String message) {
        Log.e(TAG, message, throwable);
    }
}
