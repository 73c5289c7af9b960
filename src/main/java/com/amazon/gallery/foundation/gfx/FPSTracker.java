package com.amazon.gallery.foundation.gfx;

import android.os.SystemClock;

import com.amazon.gallery.foundation.utils.log.GLogger;

/**
 * Helper class to track/report FPS and GC loading
 */
public class FPSTracker {

    private static final String TAG = FPSTracker.class.getName() + "_FPS/GC";
    private static final String PID = String.valueOf(android.os.Process.myPid());

    /**
     * Last fps reset time. Used to reset max time
     */
    private static long resetTime = 0L;

    /**
     * This frame start timestamp
     */
    private static long thisFrameStart = 0L;

    /**
     * Last frame draw end
     */
    private static long lastFrameEnd = 0L;

    /**
     * Total rendering time for all frames
     */
    private static long totalFrameTime = 0L;

    /**
     * Last frame rendering time
     */
    private static long lastFrameTime = 0L;

    /**
     * Frame count
     */
    private static int frameCount = 0;

    /**
     * Max rendering time for one frame
     */
    private static long maxFrame = 0L;

    /**
     * The max delay between frames.
     */
    private static long maxDelay = 0L;

    /**
     * Marks the start of a frame and resets the stats once per second.
     */
    public static void trackIn() {
        // Stats reset once more than 1000 ms have passed since the last reset, so frameCount then
        // approximates frames per second.
        thisFrameStart = SystemClock.uptimeMillis();

        if (thisFrameStart - resetTime > 1000L) {
            frameCount = 0;
            resetTime = SystemClock.uptimeMillis();
            totalFrameTime = 0L;
            maxFrame = 0L;
            maxDelay = 0L;
        }
    }

    /**
     * Displays the info
     */
    public static void display() {
        // Logs only after the window passes 1000 ms, just before the next trackIn resets it. For
        // example, 60 frames of 10 ms log FPS = 60 and total_frame_time = 600.
        if (SystemClock.uptimeMillis() - resetTime > 1000L) {
            String info = "FPS = " + frameCount + " | max_frame = " + maxFrame + " | max_delay = " + maxDelay
                    + " | total_frame_time = " + totalFrameTime;
            GLogger.i(TAG, "PID: " + PID + " | " + info);
        }
    }

    /**
     * Computes all timing
     */
    public static void trackOut() {
        frameCount++;

        lastFrameTime = SystemClock.uptimeMillis() - thisFrameStart;
        totalFrameTime += lastFrameTime;

        if (lastFrameTime > maxFrame) {
            maxFrame = lastFrameTime;
        }

        // Gap from the previous frame's end to this frame's start. It is skipped on the first
        // frame, while lastFrameEnd is still 0.
        long delay = thisFrameStart - lastFrameEnd;
        if (lastFrameEnd != 0 && delay > maxDelay) {
            maxDelay = delay;
        }

        lastFrameEnd = SystemClock.uptimeMillis();
    }

    public static long getLastFrameTime() {
        return lastFrameTime;
    }

}
