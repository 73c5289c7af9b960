/*
 * Writes each metric as one info log line of the form component:event plus the extra tag, followed
 * by either count=1 or the time in milliseconds.
 */
package com.amazon.gallery.foundation.metrics;

import com.amazon.gallery.foundation.utils.log.GLogger;

/**
 * Records the app's metrics: counted events and timings, each under the component that reports
 * it, with an optional extra tag. Records go to the log under the "Metrics" tag.
 */
public class Profiler {

    private static final String TAG = "Metrics";

    public void trackEvent(String component, String event, String extraTag) {
        // The tag goes straight after the event name with no separator: component "Foo", event
        // "LOADED" and tag "x" log "Foo:LOADEDx count=1"; a null tag adds nothing.
        GLogger.i(TAG, "%s:%s%s count=1", component, event, extraTag == null ? "" : extraTag);
    }

    public void trackTimer(String component, String event, long timeMs, String extraTag) {
        GLogger.i(TAG, "%s:%s%s time=%dms", component, event, extraTag == null ? "" : extraTag, timeMs);
    }
}
