/*
 * Wraps android.util.Log. The varargs methods build their message through the private format
 * helper and take a trailing Throwable from the same arguments. The x variants pass a ready
 * message and exception straight through. Verbose and debug output of both kinds is gated by the
 * static isDebug flag, while info, warning and error always reach the platform log.
 */
package com.amazon.photos;

import java.util.IllegalFormatException;

/**
 * The app's logger. Messages are format strings with their arguments, as in String.format. The
 * verbose and debug levels are written only while {@link #isDebug} is set (the debug menu toggles
 * it). A Throwable as the last argument is also logged with its stack trace.
 */
public final class Log {

    /** Whether verbose and debug messages are written. */
    public static boolean isDebug = BuildConfig.DEBUG;

    private Log() {
    }

    public static void v(String tag, String format, Object... args) {
        if (isDebug) {
            // Formatting happens inside the isDebug check, so a disabled verbose call costs only
            // its argument array.
            android.util.Log.v(tag, format(format, args), throwable(args));
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (isDebug) {
            android.util.Log.d(tag, format(format, args), throwable(args));
        }
    }

    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args), throwable(args));
    }

    public static void w(String tag, String format, Object... args) {
        android.util.Log.w(tag, format(format, args), throwable(args));
    }

    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, format(format, args), throwable(args));
    }

    /** Logs a verbose message with an exception. */
    public static void vx(String tag, String message, Throwable t) {
        if (isDebug) {
            android.util.Log.v(tag, message, t);
        }
    }

    /** Logs a debug message with an exception. */
    public static void dx(String tag, String message, Throwable t) {
        if (isDebug) {
            android.util.Log.d(tag, message, t);
        }
    }

    /** Logs an info message with an exception. */
    public static void ix(String tag, String message, Throwable t) {
        android.util.Log.i(tag, message, t);
    }

    /** Logs a warning with an exception. */
    public static void wx(String tag, String message, Throwable t) {
        android.util.Log.w(tag, message, t);
    }

    /** Logs an error with an exception. */
    public static void ex(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }

    private static Throwable throwable(Object... args) {
        // Only the last argument counts: for args ("a", e) it returns e, and for (e, "a") it
        // returns null. The throwable also stays among the format arguments, and String.format
        // ignores an unused extra argument.
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static String format(String format, Object... args) {
        // A null format gives the text "null". With no arguments the format is returned as
        // written, so a literal percent sign in a plain message is never parsed.
        if (format == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A format that does not match its arguments, such as %d given a string, is logged raw
            // instead of throwing out of a logging call.
            return format;
        }
    }
}
