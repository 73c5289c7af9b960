/*
 * Static wrappers that forward debug and error logs to GLogger, except dx, which writes a debug
 * line with its throwable through Android's Log; the private constructor forbids instances.
 */
package com.amazon.photos.services;

import android.util.Log;

import com.amazon.gallery.foundation.utils.log.GLogger;

/**
 * Logging for the photo service's client and server.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String format, Object... args) {
        GLogger.d(tag, format, args);
    }

    public static void dx(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void e(String tag, String message, Throwable t) {
        GLogger.ex(tag, message, t);
    }
}
