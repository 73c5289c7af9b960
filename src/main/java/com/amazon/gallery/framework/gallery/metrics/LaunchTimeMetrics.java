/*
 * Two timers share the resume callback. onCreate starts the cold timer and drops the warm one, and
 * onPause starts the warm timer and drops the cold one. onResume stops both, so only the timer
 * that was started is recorded.
 */
package com.amazon.gallery.framework.gallery.metrics;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;

/**
 * Times the launcher screen's start: from its creation to its first resume, and from a pause to
 * the resume that follows.
 */
public class LaunchTimeMetrics extends ComponentProfiler {
    private enum MetricsEvent {
        ColdLaunch,
        WarmLaunch
    }

    private final Timer coldLaunch = newTimer(MetricsEvent.ColdLaunch);
    private final Timer warmLaunch = newTimer(MetricsEvent.WarmLaunch);

    public LaunchTimeMetrics(Profiler profiler) {
        super(profiler, LaunchTimeMetrics.class);
    }

    public final void trackOnCreate() {
        // Dropping the warm timer means an activity recreated after a pause reports a cold launch
        // only, not a warm one as well.
        warmLaunch.remove();
        coldLaunch.start();
    }

    public final void trackOnPause() {
        coldLaunch.remove();
        warmLaunch.start();
    }

    /**
     * Records whichever launch is running; a timer that is not running records nothing.
     */
    public final void trackOnResume() {
        coldLaunch.stop();
        warmLaunch.stop();
    }
}
