package com.amazon.photos.metrics;

import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.photos.Log;

import java.util.ArrayList;

/**
 * Timer that aggregates the minimum, maximum and average of its recorded durations.
 */
public class AggregatedMetricsTimer {

    private static final String LOGGED_MINIMUM = "-MIN";
    private static final String LOGGED_MAXIMUM = "-MAX";
    private static final String LOGGED_AVERAGE = "-AVG";
    /**
     * Divisor that turns System.nanoTime differences into whole milliseconds. For example,
     * 25_600_000 ns gives 25 ms and the remainder is dropped.
     */
    private static final long MILLISECONDS_PER_NANOSECOND = 1_000_000;
    private static final String TAG = AggregatedMetricsTimer.class.getName();
    private final com.amazon.dcp.metrics.MetricsCollector collector;
    private final MetricIdentifier identifier;
    /**
     * resetTimers sets the minimum to Long.MAX_VALUE, so the first recording always becomes the
     * minimum.
     */
    private long minElapsedTime;
    private long maxElapsedTime;
    private long totalElapsedTime;
    private int numRecordings;
    private final String timerName;
    /**
     * One slot per concurrent timing. A slot holds its start time from System.nanoTime, or -1 when
     * free. Slots are reused and the list never shrinks.
     */
    private ArrayList<Long> start;

    /**
     * Constructor for AggregatedMetricsTimer setting up the private timing attributes: totalElapsedTime and numRecordings set 0 by default
     *
     * @param collectorArg MetricsCollector that associates with this specific instance for aggregating metric timings
     * @param identifier MetricIdentifier associated with this timing that is later recorded
     * @param name String name of the specific timer from the list of timers associated with the MetricIdentifier object being referenced from
     */
    public AggregatedMetricsTimer(com.amazon.dcp.metrics.MetricsCollector collectorArg, MetricIdentifier identifier, String name) {
        this.collector = collectorArg;
        this.identifier = identifier;
        timerName = name;
        this.start = new ArrayList<Long>();

        resetTimers();
    }

    /**
     * Stores the current start time in a free slot and returns the slot index used to stop the timer
     */
    public int start() {
        int startTimerId;
        synchronized (start) {
            // Must be the long literal -1L. indexOf(-1) would box to Integer, which never equals a
            // Long, so no slot would ever be reused. The lowest free slot is taken.
            startTimerId = start.indexOf(-1L);

            if (startTimerId == -1) {
                startTimerId = start.size();
                start.add(startTimerId, System.nanoTime());
            } else {
                start.set(startTimerId, System.nanoTime());
            }
        }
        Log.v(TAG, "Starting aggregated timer: %s %s", timerName, identifier);
        return startTimerId;
    }

    /**
     * Stops the timing with the given start index and adds its duration to the aggregated timings
     */
    public void stop(int startId) {
        // Frees the slot before measuring, so start() may hand the same index out again.
        long startValue = reset(startId);
        long elapsedTime = (System.nanoTime() - startValue) / MILLISECONDS_PER_NANOSECOND;

        minElapsedTime = (minElapsedTime > elapsedTime) ? elapsedTime : minElapsedTime;
        maxElapsedTime = (maxElapsedTime < elapsedTime) ? elapsedTime : maxElapsedTime;
        totalElapsedTime += elapsedTime;
        numRecordings += 1;

        Log.v(TAG, "Stopping aggregated timer: %s %s", timerName, identifier);
    }

    /**
     * Returns the stored start time and frees the slot. An already free slot returns -1 and logs a
     * warning. An index never handed out by start() throws IllegalStateException.
     */
    public long reset(int startId) {
        try {
            synchronized (start) {
                long startValue = start.get(startId);

                if (startValue < 0) {
                    Log.w(TAG, "Timer " + timerName + " with start index " + startId + " not started");
                } else {
                    start.set(startId, -1L);
                }
                return startValue;
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Invalid timer Id for timerName " + timerName);
            throw new IllegalStateException("Invalid timer Id for timerName " + timerName);
        }
    }

    /**
     * Records the minimum, maximum and average elapsed times of this timer, labelled with the
     * "-MIN", "-MAX" and "-AVG" suffixes, and resets the timings.
     */
    public void recordAggregatedTimings() {
        // With no recordings since the last report nothing is sent, which also keeps the average
        // below from dividing by zero.
        if (numRecordings != 0) {
            String loggedTimerName = timerName + LOGGED_MINIMUM;
            collector.recordMetricTimerEvent(identifier, loggedTimerName, minElapsedTime);

            loggedTimerName = timerName + LOGGED_MAXIMUM;
            collector.recordMetricTimerEvent(identifier, loggedTimerName, maxElapsedTime);

            loggedTimerName = timerName + LOGGED_AVERAGE;
            // Integer division truncates, so timings of 10 and 11 ms average to 10.
            long avgElapsedTime = totalElapsedTime / numRecordings;
            collector.recordMetricTimerEvent(identifier, loggedTimerName, avgElapsedTime);

            // Only the aggregates are reset. Start slots still in use remain, so a timing that
            // runs across a report lands in the next one.
            resetTimers();
        }
    }

    /**
     * Reset the Min, Max, Total Elapsed, and numRecording time attributes to capture subsequent duration timings of this timer
     */
    private void resetTimers() {
        minElapsedTime = Long.MAX_VALUE;
        maxElapsedTime = 0;
        totalElapsedTime = 0;
        numRecordings = 0;
    }
    /**
     * Getter function for Name attribute for this instance of AggregatedMetricsTimer
     */
    public String getName() {
        return timerName;
    }

    /**
     * Getter function for returning the MetricIdentifier associated with this current instance of AggregatedMetricsTimer
     * @return MetricIdentifier
     */
    public MetricIdentifier getEventId() {
        return identifier;
    }


}
