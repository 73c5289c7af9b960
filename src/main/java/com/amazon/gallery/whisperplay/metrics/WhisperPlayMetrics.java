/*
 * Binds a Profiler to this class as a ComponentProfiler, so the metrics recorded through it belong
 * to this component. MetricsEvent lists the events that callers record, and recording goes through
 * what ComponentProfiler provides.
 */
package com.amazon.gallery.whisperplay.metrics;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;

/**
 * Counts what the user does with WhisperPlay: connecting, flinging, video and slideshow controls.
 */
public class WhisperPlayMetrics extends ComponentProfiler {
    public enum MetricsEvent {
        WPDeviceConnectionMessageDisplayed,
        WPDeviceConnectionMessageDismissed,
        WPDeviceOptionTapped,
        WPStartedInVideosContainer,
        WPPhotoFlungManually,
        WPPhotoFlungBySlideshow,
        WPVideoFlungManually,
        WPVideoFlungBySlideshow,
        WPVideoPlayAfterManualFling,
        WPVideoPauseAfterManualFling,
        WPVideoSeekAfterManualFling,
        WPShuffleTapped,
        WPLoopTapped,
        WPSlideshowStarted,
        WPSlideshowPaused,
        WPLeftPanelOpened
    }

    public WhisperPlayMetrics(Profiler profiler) {
        super(profiler, WhisperPlayMetrics.class);
    }
}
