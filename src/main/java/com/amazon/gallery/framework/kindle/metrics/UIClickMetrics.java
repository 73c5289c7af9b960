/*
 * Sends click events through a profiler, filed under this class. The enum lists the events callers
 * can pass: one per left-panel entry, plus one for viewing a media item's info.
 */
package com.amazon.gallery.framework.kindle.metrics;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;

/**
 * Counts the user's clicks on the left panel's pages and the time spent on the screens they open.
 */
public class UIClickMetrics extends ComponentProfiler {
    public enum MetricsEvent {
        LeftPanelAllPhotos,
        LeftPanelCameraRoll,
        LeftPanelAlbums,
        LeftPanelLocal,
        LeftPanelFolders,
        LeftPanelSources,
        LeftPanelAddPhotos,
        LeftPanelSettings,
        LeftPanelHelp,
        LeftPanelDebug,
        ViewInfoMediaItem
    }

    public UIClickMetrics(Profiler profiler) {
        super(profiler, UIClickMetrics.class);
    }
}
