package com.amazon.gallery.framework.gallery.view;

import android.os.SystemClock;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.gallery.DrawableItemList;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

/**
 * This class is responsible for tracking the MediaItems, LayoutItems (Drawables), the active Layout,
 * and the active Controller for that Layout.
 */
public class ViewContent {
    /* package */ final MediaItemCollection mediaItems;
    /* package */ final DrawableItemList drawableItems;
    /* package */ final Layout layout;
    /* package */ final Controller controller;
    /* package */ final ComponentProfiler profiler;
    /** Track if full screen is enabled */
    /* package */ boolean fullScreenEnabled;
    /** The uptime at which the view was shown.*/
    private Long shownTime;

    /**
     * Constructor for the view content.
     *
     * @param mediaItem     The MediaItemCollection.
     * @param drawableItem  The DrawableItems list.
     * @param layout        The current Layout.
     * @param controller    The current Controller.
     * @param profiler      The component profiler used to track metrics.
     */
    public ViewContent(final MediaItemCollection mediaItem,
                       final DrawableItemList drawableItem,
                       final Layout layout,
                       final Controller controller,
                       final ComponentProfiler profiler) {
        // Only profiler may be null; onHide then tracks nothing. The other four are checked with
        // DebugAssert.
        DebugAssert.assertTrue(mediaItem != null);
        DebugAssert.assertTrue(drawableItem != null);
        DebugAssert.assertTrue(layout != null);
        DebugAssert.assertTrue(controller != null);

        this.mediaItems = mediaItem;
        this.drawableItems = drawableItem;
        this.layout = layout;
        this.controller = controller;
        this.profiler = profiler;
    }

    /**
     * Records the time the view was shown.
     */
    public final void onShow() {
        // Keeps the first show time, so repeated onShow calls before onHide do not restart the
        // timer.
        if (this.shownTime == null) {
            // uptimeMillis stops during deep sleep, so time the device slept is not counted.
            this.shownTime = SystemClock.uptimeMillis();
        }
    }

    /** Tracks how long the underlying layout was shown. */
    public final void onHide() {
        // Without an onShow since the last onHide, nothing is tracked and shownTime stays null.
        if (this.shownTime != null && this.profiler != null) {
            MetricEvent event = null;
            // GRID and MOSAIC are tracked in any orientation; SINGLE and ZOOM only in portrait or
            // landscape, and other types or orientations are not tracked.
            switch (this.layout.getType()) {
                case SINGLE:
                    switch (this.layout.getOrientation()) {
                        case PORTRAIT:
                            event = MetricEvent.InSinglePortrait;
                            break;
                        case LANDSCAPE:
                            event = MetricEvent.InSingleLandscape;
                            break;
                        default:
                            break;
                    }
                    break;
                case MOSAIC:
                    event = MetricEvent.InMosaicLayout;
                    break;
                case GRID:
                    event = MetricEvent.InGridLayout;
                    break;
                case ZOOM:
                    switch (this.layout.getOrientation()) {
                        case PORTRAIT:
                            event = MetricEvent.InZoomPortrait;
                            break;
                        case LANDSCAPE:
                            event = MetricEvent.InZoomLandscape;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            if (event != null) {
                // Example: shown at 5000 ms uptime and hidden at 12500 ms gives 7500 ms.
                this.profiler.trackTimer(event,
                                         SystemClock.uptimeMillis()
                                         - this.shownTime);
            }
            // Cleared even when no event matched, so the next onShow starts a fresh interval.
            this.shownTime = null;
        }
    }

    /** The metric events tracked. */
    private static enum MetricEvent {
        /** Time in Grid layout. */
        InGridLayout,
        /** Time in Mosaic layout. */
        InMosaicLayout,
        /** Time in Single layout (portrait). */
        InSinglePortrait,
        /** Time in Single layout (landscape). */
        InSingleLandscape,
        /** Time in Zoom layout (portrait). */
        InZoomPortrait,
        /** Time in Zoom layout (landscape). */
        InZoomLandscape;
    }
}
