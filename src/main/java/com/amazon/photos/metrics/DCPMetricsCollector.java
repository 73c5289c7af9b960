/*
 * Empty implementation of the marker interface; the constructor takes a context but keeps nothing
 * from it.
 */
package com.amazon.photos.metrics;

import android.content.Context;

/**
 * The {@link MetricsCollector} of the device's metrics service. Nothing sends through it: the
 * app's metrics go through the {@link AggregatedMetricsCollector}, which holds its own connection
 * to the service.
 */
public class DCPMetricsCollector implements MetricsCollector {

    public DCPMetricsCollector(final Context context) {
    }
}
