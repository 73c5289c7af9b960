package com.amazon.photos.metrics;

/**
 * Sends the app's metrics to a metrics service.
 */
public interface MetricsCollector {
}
