/*
 * Keeps FTUEMetricsHelper's behavior unchanged but files its events with the profiler under this
 * class.
 */
package com.amazon.gallery.framework.kindle.metrics.customer;

import com.amazon.gallery.foundation.metrics.Profiler;

/**
 * Metrics of the add-photos pages opened one at a time, outside the first-run flow.
 */
public class AddPhotosMetrics extends FTUEMetricsHelper {
    public AddPhotosMetrics(Profiler profiler) {
        super(profiler, AddPhotosMetrics.class);
    }
}
