/*
 * Wraps android.util.Log. Each level method formats its message through format, and the x variants
 * pass a Throwable so that Log prints its stack. format returns the text unchanged when there are
 * no arguments, and appends the arguments when String.format throws. logCustomerEvent writes at
 * info level under a fixed tag.
 */
package com.amazon.gallery.foundation.utils.log;

import android.os.SystemClock;
import android.util.Log;

/**
 * The app's logger. Messages are format strings with their arguments, as in String.format; a
 * message with no arguments is logged as it is.
 */
public final class GLogger {

    private static final String CUSTOMER_TAG = "GalleryCustomerEvent";

    private GLogger() {
    }

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /** Logs the time passed since start, an {@link SystemClock#uptimeMillis()} value. */
    public static void t(String tag, long start, String format, Object... args) {
        // For example, start 1000 with the clock now at 1250 appends " (250 ms)".
        Log.i(tag, format(format, args) + " (" + (SystemClock.uptimeMillis() - start) + " ms)");
    }

    /** Logs a timing milestone. */
    public static void t(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    /**
     * ix, wx and ex log the message without formatting, so any % in it is kept as it is.
     */
    public static void ix(String tag, String message, Throwable t) {
        Log.i(tag, message, t);
    }

    public static void wx(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void wxf(String tag, Throwable t, String format, Object... args) {
        Log.w(tag, format(format, args), t);
    }

    public static void ex(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void exf(String tag, Throwable t, String format, Object... args) {
        Log.e(tag, format(format, args), t);
    }

    /** Logs a step of the customer's data (sync and upload), so that a report can follow it. */
    public static void logCustomerEvent(String format, Object... args) {
        Log.i(CUSTOMER_TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // A null format becomes "null". With no arguments the text isn't parsed, so a lone %
        // doesn't throw.
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            // A message without format specifiers, such as "Asset max: " with a value: append them.
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                // Each argument follows a single space in its toString form, and a null argument
                // appends "null".
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
