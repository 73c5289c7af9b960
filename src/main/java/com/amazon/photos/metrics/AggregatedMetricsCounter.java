package com.amazon.photos.metrics;

import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.photos.Log;

/**
 * AggregatedMetricsCounter class that aggregates based off MetricsService Counter API for incrementing counters
 */
public class AggregatedMetricsCounter {

    private static final String TAG = AggregatedMetricsCounter.class.getName();
    private final MetricIdentifier identifier;
    private final String counterName;
    /**
     * Held as a long and reset to zero each time AggregatedMetricsCollector.recordCounters reports
     * it.
     */
    private long counterValue;

    /**
     * Constructor for AggregatedMetricsCounter, starting the counter at zero
     * @param identifier MetricIdentifier this counter is associated with
     * @param name name of the counter
     */
    public AggregatedMetricsCounter(MetricIdentifier identifier, String name) {
        this.identifier = identifier;
        counterName = name;
        counterValue = 0;
    }

    /**
     * Increments the value of this counter instance by one.
     */
    public void incrementAggregatedMetricsCounter() {
        counterValue++;
        Log.v(TAG, "Increment Aggregated Metric Counter CounterName = %s CounterValue = %d", counterName, counterValue);
    }


    /**
     * Setter function for counter value. Used in testing
     *
     * @param newCount int value to set the counter to
     */
    public void setAggregatedMetricsCounter(int newCount) {
        // The int argument widens to long, and negative values are stored as given.
        counterValue = newCount;
    }

    /**
     * Resets the counter of this AggregatedMetricsCounter instance.
     */
    public void resetCounter() {
        counterValue = 0;
    }

    /**
     * Getter function for counterName attribute for this instance of the AggregatedMetricsCounter
     */
    public String getName() {
        return counterName;
    }

    /**
     * Getter function for returning the MetricIdentifier's Event the MetricCounter instance is associated with
     * @return MetricIdentifier
     */
    public MetricIdentifier getEvent() {
        // Returns the MetricIdentifier passed to the constructor, not a MetricsEvent.
        return identifier;
    }

    /**
     * Getter function for returning the counter value of the AggregatedMetricsCounter instance
     * @return counterValue
     */
    public long getValue() {
        return counterValue;
    }
}
