/*
 * Forwards named section-begin calls and unnamed section-end calls to one static GTracer that
 * every caller shares.
 */
package com.amazon.gallery.foundation.utils.log;

/**
 * Utility class to trace sections of code through an optional GTracer.
 */
public final class GTrace {

    /**
     * Null until setGTracer runs, and passing null later turns tracing off; while it is null, both
     * section calls do nothing.
     */
    private static GTracer gTracer = null;

    public static void setGTracer(final GTracer gTracer) {
        GTrace.gTracer = gTracer;
    }

    public static void beginSectionRelease(final String sectionName) {
        if (gTracer != null) {
            gTracer.beginSection(sectionName);
        }
    }

    public static void endSectionRelease() {
        if (gTracer != null) {
            gTracer.endSection();
        }
    }

    public enum TraceType {
        Renderer,
        Drawable,
        Controller,
        Touch,
        ;
        private boolean enabled = true;
    }
}
