package com.amazon.photos.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A timer to track how much time has past. Useful to help track how long processes take.
 */
public class Stopwatch {

    /**
     * Samples keyed by stopwatch name, one entry per stop() call; every access is guarded by
     * criticalSection.
     */
    private static Map<String, List<Integer>> publishedMetrics = new HashMap<>();
    private static Object criticalSection = new Object();

    private long t0;
    private long t1;

    private String name;

    public Stopwatch(String name) {
        this(name, true);
    }

    /**
     * Construct a stopwatch.
     * @param name the name of the stopwatch
     * @param startImmediately should the stopwatch begin timing on construction
     */
    public Stopwatch(String name, boolean startImmediately) {
        this.name = name;
        if (startImmediately) {
            t0 = System.nanoTime();
        }
    }

    /**
     * Start the stopwatch
     */
    public void start() {
        t0 = System.nanoTime();
    }

    /**
     * Stop the stopwatch
     */
    public void stop() {
        t1 = System.nanoTime();
        // Every call publishes a sample, so stopping twice records two durations under the same
        // name.
        publish(this);
    }

    /**
     * Get the duration of the stopwatch
     * @return duration in milliseconds
     */
    public long duration() {
        // Integer division truncates to whole milliseconds: 1,999,999 ns gives 1.
        return (t1 - t0) / 1000000;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + ": " + duration();
    }

    private static void publish(Stopwatch stopwatch) {
        synchronized(criticalSection) {
            List<Integer> sampleList = publishedMetrics.get(stopwatch.getName());
            if (sampleList == null) {
                sampleList = new ArrayList<>();
                publishedMetrics.put(stopwatch.getName(), sampleList);
            }
            sampleList.add((int) stopwatch.duration());
        }
    }

    /**
     * Get published stopwatch metrics from all current and completed stopwatches.
     * This call will reset the current metrics.
     *
     * @return published metrics
     */
    public static Map<String, List<Integer>> getPublishedMetrics() {
        synchronized(criticalSection) {
            // Swapping in a fresh map under the lock hands the caller the old map outright; later
            // stops only touch the new one.
            final Map<String, List<Integer>> snapshot = publishedMetrics;
            publishedMetrics = new HashMap<>();
            return snapshot;
        }
    }
}
