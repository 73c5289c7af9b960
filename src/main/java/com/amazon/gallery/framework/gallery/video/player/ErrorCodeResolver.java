package com.amazon.gallery.framework.gallery.video.player;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.framework.gallery.metrics.VideoEvent;

public final class ErrorCodeResolver {
    /** Used to track video events. */
    public static ComponentProfiler metrics;

    /**
     * Tracks the given event if a profiler is set.
     * @param event The VideoEvent to track.
     */
    public static void trackEvent(final VideoEvent event) {
        // metrics is a mutable static; while it is null, events are silently not tracked.
        if (metrics != null) {
            metrics.trackEvent(event);
        }
    }
}
