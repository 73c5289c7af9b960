/*
 * Logs timed milestones in debug builds. Each call reports the milliseconds since the previous
 * call, or since the class loaded for the first call, and then moves the shared last mark.
 */
package com.amazon.gallery.foundation.utils;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs milestones with the time passed since the previous one, in debug builds.
 */
public final class TimeTracker {

    private static final String TAG = TimeTracker.class.getSimpleName();

    private static long last = SystemClock.uptimeMillis();

    private TimeTracker() {
    }

    /**
     * synchronized keeps the read and the update of last together across threads.
     */
    public static synchronized void log(String milestone) {
        if (!DebugAssert.isDebugBuild) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        Log.d(TAG, milestone + " +" + (now - last) + " ms");
        last = now;
    }
}
