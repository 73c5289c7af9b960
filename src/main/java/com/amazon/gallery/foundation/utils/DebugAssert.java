/*
 * Reports failed assertions. assertTrue passes the message to assertMsg, which always logs it with
 * a stack trace and throws an AssertionError only after enableStrictMode has run in a debug build.
 * strict is static and never reset, so after that call every later failure throws.
 */
package com.amazon.gallery.foundation.utils;

import android.os.StrictMode;
import android.util.Log;

import com.amazon.photos.BuildConfig;

/**
 * Assertions for programming errors. They are logged; in a debug build, after
 * {@link #enableStrictMode()}, they also throw.
 */
public final class DebugAssert {

    private static final String TAG = DebugAssert.class.getSimpleName();

    public static final boolean isDebugBuild = BuildConfig.DEBUG;

    /**
     * Set only by enableStrictMode, and only when isDebugBuild is true.
     */
    private static boolean strict = false;

    private DebugAssert() {
    }

    /** In a debug build, turns on StrictMode and makes failed assertions throw. */
    public static void enableStrictMode() {
        if (!isDebugBuild) {
            return;
        }
        strict = true;
        // StrictMode violations are logged, not made fatal; only the assertions here throw.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    public static void assertTrue(boolean condition) {
        assertTrue(condition, "Assertion failed");
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            assertMsg(message);
        }
    }

    public static void assertMsg(String message) {
        // The new Throwable carries the caller's stack into the log without being thrown.
        Log.e(TAG, message, new Throwable());
        if (strict) {
            throw new AssertionError(message);
        }
    }
}
