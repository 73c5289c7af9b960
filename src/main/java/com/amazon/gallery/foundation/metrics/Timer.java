/*
 * Holds a start time taken from the uptime clock until stop turns it into one timer record on the
 * ComponentProfiler that made it.
 */
package com.amazon.gallery.foundation.metrics;

import android.os.SystemClock;

/**
 * Times one run of an event: start, then stop records the time passed. A timer that is stopped
 * without success, stopped before it started, or removed records nothing.
 */
public final class Timer {

    private final ComponentProfiler profiler;
    private final Enum<?> event;
    /**
     * -1 marks a timer that is not running; uptimeMillis is never negative, so any started value
     * passes the check in stop.
     */
    private long startMs = -1;

    Timer(ComponentProfiler profiler, Enum<?> event) {
        this.profiler = profiler;
        this.event = event;
    }

    public void start() {
        // Starting again replaces the earlier start time.
        startMs = SystemClock.uptimeMillis();
    }

    public void stop() {
        stop(true);
    }

    public void stop(boolean success) {
        if (startMs >= 0 && success) {
            // Started at uptime 1000 and stopped at 1250, this records 250 ms.
            profiler.trackTimer(event, SystemClock.uptimeMillis() - startMs);
        }
        // Cleared even after recording, so a second stop without a new start records nothing.
        startMs = -1;
    }

    /**
     * Drops the timer: a later stop records nothing.
     */
    public void remove() {
        startMs = -1;
    }
}
