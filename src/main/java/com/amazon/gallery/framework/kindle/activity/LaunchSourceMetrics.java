/*
 * Profiler for launch sources; callers report one of its events through trackEvent, as
 * AdLaunchHelper does with Ad.
 */
package com.amazon.gallery.framework.kindle.activity;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;

/**
 * Counts where the app was started from.
 */
public class LaunchSourceMetrics extends ComponentProfiler {
    public enum MetricsEvent {
        PhotoTab,
        VideoTab,
        Carousel,
        CameraToGallery,
        GalleryToCamera,
        PhotoViewMode,
        VideoPlayMode,
        Ad,
        Misc
    }

    public LaunchSourceMetrics(Profiler profiler) {
        // The class is passed to the profiler as its component.
        super(profiler, LaunchSourceMetrics.class);
    }
}
