/*
 * Keeps per-session counters under the instance lock and writes them at verbose level through Log,
 * so nothing shows unless debug logging is on. seenThisFrame advances the session total that
 * frameRate quotes, and the two are called separately.
 */
package com.amazon.photos;

import com.amazon.photos.log.TrapzLogger;

/**
 * Performance figures of the current session: frames drawn and their rate, texture cache
 * evictions, logged with the session's totals, and user events. {@link #reset()} starts a new
 * session.
 */
public class Metrics {

    private static final String TAG = "Metrics";

    private long framesSeen;
    private long bytesEvicted;

    /**
     * Clears the figures of the previous session.
     */
    public synchronized void reset() {
        framesSeen = 0;
        bytesEvicted = 0;
    }

    /**
     * Counts one drawn frame.
     */
    public synchronized void seenThisFrame() {
        ++framesSeen;
    }

    /**
     * Logs the frame rate of a block of frames.
     *
     * @param count the number of frames in the block
     * @param frameTimes their times from {@link System#nanoTime()}, oldest first
     */
    public synchronized void frameRate(final int count, final long[] frameTimes) {
        if (count > 1) {
            // The rate counts intervals, not frames: 61 times spanning 1,000,000,000 ns give (61 -
            // 1) * 1e9 / 1e9 = 60 fps. Fewer than two times, or a span of zero or less, logs
            // nothing, so there is never a division by zero.
            final long elapsed = frameTimes[count - 1] - frameTimes[0];
            if (elapsed > 0) {
                Log.v(TAG, "Frame rate: %s fps over %s frames, %s frames this session", (count - 1) * 1e9f / elapsed, count,
                        framesSeen);
            }
        }
    }

    /**
     * Adds the bytes that a texture cache eviction reclaimed.
     */
    public synchronized void cacheEvictionRate(final long storageReclaimed) {
        // This is the running total since the last reset; a reclaimed size of 0 still logs a line.
        bytesEvicted += storageReclaimed;
        Log.v(TAG, "Evicted %s bytes, %s this session", storageReclaimed, bytesEvicted);
    }

    /**
     * Logs a user event.
     */
    public void logEvent(final TrapzLogger.Event event) {
        // Not synchronized, since it reads no counters.
        Log.v(TAG, "Event %s", event.eventName());
    }
}
