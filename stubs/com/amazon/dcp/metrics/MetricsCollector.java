// Stand-in for the device's metrics service (com.amazon.dcp.metrics): takes the timings that the
// app records.
package com.amazon.dcp.metrics;

public interface MetricsCollector {

    void recordMetricTimerEvent(MetricIdentifier identifier, String timerName, long elapsedMillis);
}
