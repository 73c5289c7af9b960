// Stand-in for the device's metrics service (com.amazon.dcp.metrics): there is no device metrics
// service to upload to, so the recorded metrics are written to the Android log.
package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CentralDeviceMetricsCollector implements MetricsCollector {

    private static final String TAG = "DeviceMetrics";

    public CentralDeviceMetricsCollector(Context context) {
    }

    @Override
    public void recordMetricTimerEvent(MetricIdentifier identifier, String timerName, long elapsedMillis) {
        Log.i(TAG, identifier + " " + timerName + "=" + elapsedMillis + "ms");
    }

    /** Records the counters of a state metric. */
    public void incrementStateMetricCounter(MetricIdentifier identifier, Map<String, String> counters) {
        Log.i(TAG, identifier + " " + counters);
    }
}
