package com.amazon.photos.metrics;

public interface MetricsCollector {
}
