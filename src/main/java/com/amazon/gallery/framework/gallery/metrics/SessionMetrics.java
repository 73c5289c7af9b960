package com.amazon.gallery.framework.gallery.metrics;

/**
 * The metrics of a gallery session, held as a bean of the application.
 */
public class SessionMetrics {
}
