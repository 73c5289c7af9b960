/*
 * Files its events with the profiler under its own class, which keeps first-run events apart from
 * the add-photos ones. The enum names each page's display and the way it was dismissed: back,
 * close or do-not-use.
 */
package com.amazon.gallery.framework.kindle.metrics.customer;

import com.amazon.gallery.foundation.metrics.Profiler;

/**
 * Metrics of the first-run flow's pages.
 */
public class FTUEMetrics extends FTUEMetricsHelper {
    public enum MetricsEvent {
        FTUELaunched,
        GetStartedClicked,
        WelcomeDismissedCloseButton,
        PCScreenDisplayed,
        PCScreenDismissedBackButton,
        PCScreenDismissedCloseButton,
        PCScreenDismissedDoNotUseButton,
        MobileScreenDisplayed,
        MobileDismissedBackButton,
        MobileDismissedCloseButton,
        MobileDismissedDoNotUseButton,
        FacebookScreenDisplayed,
        FacebookScreenDismissedBackButton,
        FacebookScreenDismissedCloseButton,
        FacebookScreenDismissedDoNotUseButton
    }

    public FTUEMetrics(Profiler profiler) {
        super(profiler, FTUEMetrics.class);
    }
}
