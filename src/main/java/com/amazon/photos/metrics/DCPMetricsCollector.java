package com.amazon.photos.metrics;

import android.content.Context;

import com.amazon.dcp.metrics.CentralDeviceMetricsCollector;

/**
 * The {@link MetricsCollector} of the device's metrics service.
 */
public class DCPMetricsCollector implements MetricsCollector {

    private final CentralDeviceMetricsCollector collector;

    public DCPMetricsCollector(final Context context) {
        collector = new CentralDeviceMetricsCollector(context);
    }
}
