package com.amazon.photos;

import com.amazon.photos.log.TrapzLogger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Performance figures of the current session: frames drawn and their rate, texture cache
 * evictions and user events. {@link #reset()} starts a new session.
 */
public class Metrics {

    private static final String TAG = "Metrics";

    private long framesSeen;
    private float lastFrameRate;
    private long bytesEvicted;
    private final Map<TrapzLogger.Event, Integer> events = new EnumMap<>(TrapzLogger.Event.class);

    /**
     * Clears the figures of the previous session.
     */
    public synchronized void reset() {
        framesSeen = 0;
        lastFrameRate = 0;
        bytesEvicted = 0;
        events.clear();
    }

    /**
     * Counts one drawn frame.
     */
    public synchronized void seenThisFrame() {
        ++framesSeen;
    }

    /**
     * Computes the frame rate of a block of frames.
     *
     * @param count the number of frames in the block
     * @param frameTimes their times from {@link System#nanoTime()}, oldest first
     */
    public synchronized void frameRate(final int count, final long[] frameTimes) {
        if (count > 1) {
            final long elapsed = frameTimes[count - 1] - frameTimes[0];
            if (elapsed > 0) {
                lastFrameRate = (count - 1) * 1e9f / elapsed;
                Log.v(TAG, "Frame rate: %s fps over %s frames, %s frames this session", lastFrameRate, count, framesSeen);
            }
        }
    }

    /**
     * Adds the bytes that a texture cache eviction reclaimed.
     */
    public synchronized void cacheEvictionRate(final long storageReclaimed) {
        bytesEvicted += storageReclaimed;
        Log.v(TAG, "Evicted %s bytes, %s this session", storageReclaimed, bytesEvicted);
    }

    /**
     * Counts a user event.
     */
    public synchronized void logEvent(final TrapzLogger.Event event) {
        final Integer count = events.get(event);
        events.put(event, count == null ? 1 : count + 1);
        Log.v(TAG, "Event %s", event.eventName());
    }
}
