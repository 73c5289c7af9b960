/*
 * Passes this class to the ComponentProfiler base as the component. It declares the public set of
 * events that gallery feature use is counted under: multi-select, the share choices, and the date
 * and order toggles of each view.
 */
package com.amazon.gallery.framework.gallery.metrics;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;

/**
 * Counts what the user does with the gallery's features.
 */
public class EngagementMetrics extends ComponentProfiler {
    public enum MetricsEvent {
        MultiSelectClickedGridMosaicView,
        FacebookOptionSharingClicked,
        EmailOptionSharingClicked,
        MoreOptionSharingClicked,
        AllViewDateTakenToggled,
        AllViewDateUploadedToggled,
        VideoDateTakenToggled,
        VideoDateUploadedToggled,
        CameraRollNewestFirstToggled,
        CameraRollOldestFirstToggled,
        CollectionNewestFirstToggled,
        CollectionOldestFirstToggled
    }

    public EngagementMetrics(Profiler profiler) {
        super(profiler, EngagementMetrics.class);
    }
}
