package com.amazon.photos.metrics;

public class DCPMetricsCollector implements MetricsCollector {
}
