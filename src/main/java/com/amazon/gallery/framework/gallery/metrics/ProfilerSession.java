package com.amazon.gallery.framework.gallery.metrics;

/**
 * The profiler's session, held as a bean of the application.
 */
public class ProfilerSession {
}
