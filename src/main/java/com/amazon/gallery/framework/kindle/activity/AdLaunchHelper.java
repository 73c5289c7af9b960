/*
 * Static helpers for launches whose intent carries the ad id extra.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.content.Intent;

/**
 * A launch from an advertisement carries the ad's id; it is counted once, then the id is dropped
 * from the intent, so that a later resume is not counted again.
 */
public final class AdLaunchHelper {
    static final String AD_ID_EXTRA = "com.amazon.photos.AD_ID";

    private AdLaunchHelper() {
    }

    public static boolean isAdLaunch(Intent intent) {
        // A null intent counts as no ad launch.
        return intent != null && intent.hasExtra(AD_ID_EXTRA);
    }

    public static void process(Intent intent) {
        // Must run after the launch is logged: once the extra is removed, isAdLaunch on this
        // intent gives false.
        intent.removeExtra(AD_ID_EXTRA);
    }

    public static void logLaunchMetric(LaunchSourceMetrics launchSourceMetrics, Intent intent) {
        launchSourceMetrics.trackEvent(LaunchSourceMetrics.MetricsEvent.Ad);
    }
}
