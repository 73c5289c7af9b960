/*
 * Adds timed clicks to the profiler component. The subclass's class, passed through the
 * constructor, names the component the timings go to.
 */
package com.amazon.gallery.framework.kindle.metrics.customer;

import android.os.SystemClock;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;

/**
 * Base of the first-run and add-photos metrics: also times a page's clicks from the moment the
 * page was shown.
 */
public class FTUEMetricsHelper extends ComponentProfiler {
    public enum ClickSource {
        FACEBOOK_CLICK
    }

    public FTUEMetricsHelper(Profiler profiler, Class<?> component) {
        super(profiler, component);
    }

    /**
     * Records the time from startTime, an uptime in ms, to now under the click's source.
     */
    public final void logClickEvent(ClickSource source, long startTime) {
        // startTime must also come from uptimeMillis: a page shown at 10000 and clicked at 12500
        // records 2500 ms.
        trackTimer(source, SystemClock.uptimeMillis() - startTime);
    }
}
