// Stand-in for the device's metrics service (com.amazon.dcp.metrics): times an interval and
// records it with the collector when stopped.
package com.amazon.dcp.metrics;

import android.os.SystemClock;

public class MetricsTimer {

    private final MetricsCollector collector;
    private final MetricIdentifier identifier;
    private final String name;
    private long start = -1;

    public MetricsTimer(MetricsCollector collector, MetricIdentifier identifier, String name) {
        this.collector = collector;
        this.identifier = identifier;
        this.name = name;
    }

    public void start() {
        start = SystemClock.elapsedRealtime();
    }

    /** Records the time since start(); does nothing if it was not started. */
    public void stop() {
        if (start >= 0) {
            collector.recordMetricTimerEvent(identifier, name, SystemClock.elapsedRealtime() - start);
            start = -1;
        }
    }
}
