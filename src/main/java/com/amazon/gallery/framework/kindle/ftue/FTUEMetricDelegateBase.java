/*
 * Base class for first-run screen delegates. sendDisplayMetricAndStartTime records a display event
 * for the given screen and stamps startTime. logTimerMetric then reports the uptime elapsed since
 * that stamp. profiler must be assigned before either method is called.
 */
package com.amazon.gallery.framework.kindle.ftue;

import android.os.SystemClock;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.framework.kindle.activity.GalleryActivity;
import com.amazon.gallery.framework.kindle.metrics.customer.FTUEMetrics;

public class FTUEMetricDelegateBase {
    public ComponentProfiler profiler;
    public long startTime;

    public final void sendDisplayMetricAndStartTime(GalleryActivity.Screen screen) {
        switch (screen) {
            case DESKTOP:
                profiler.trackEvent( FTUEMetrics.MetricsEvent.PCScreenDisplayed );
                break;
            case MOBILE:
                profiler.trackEvent( FTUEMetrics.MetricsEvent.MobileScreenDisplayed );
                break;
            case WELCOME:
                profiler.trackEvent( FTUEMetrics.MetricsEvent.FTUELaunched );
                break;
            case FACEBOOK:
                profiler.trackEvent( FTUEMetrics.MetricsEvent.FacebookScreenDisplayed );
                break;
            // Any other screen records no display event, but the start time is still reset below.
            default:
                break;
        }
        // uptimeMillis is monotonic, so wall-clock changes cannot make the measured interval
        // negative.
        this.startTime = SystemClock.uptimeMillis();
    }

    public final void logTimerMetric(Enum<FTUEMetrics.MetricsEvent> event) {
        // Example: a stamp of 10000 and a current uptime of 13500 give a 3500 ms timer. Without a
        // prior stamp, startTime is 0 and the full uptime is reported.
        this.profiler.trackTimer( event, SystemClock.uptimeMillis() - this.startTime );
    }
}
