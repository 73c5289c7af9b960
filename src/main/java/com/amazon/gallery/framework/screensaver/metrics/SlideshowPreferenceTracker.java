/*
 * Applies the same lookup-and-report scheme to the slideshow's settings. The constructor maps
 * speed, style and entry-point values to this class's own MetricsEvent constants. Each track call
 * sends the looked-up constant through a ComponentProfiler built for this class. Unlike the
 * screensaver tracker, it takes no Context and maps a single entry point.
 */
package com.amazon.gallery.framework.screensaver.metrics;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.screensaver.preference.SettingsMenuManager;
import com.amazon.gallery.framework.screensaver.preference.SlideSpeed;
import com.amazon.gallery.framework.screensaver.preference.SlideStyle;

import java.util.HashMap;
import java.util.Map;

public class SlideshowPreferenceTracker implements PreferenceTracker {
    private static final String TAG = SlideshowPreferenceTracker.class.getName();

    /**
     * A separate set of constants, so the same kind of setting change is reported under
     * slideshow-specific names.
     */
    public enum MetricsEvent {
        SetSlideshowSlideSpeed,
        SetSlideshowSlideSpeedSlow,
        SetSlideshowSlideSpeedMedium,
        SetSlideshowSlideSpeedFast,
        SetSlideshowSlideStyle,
        SetSlideshowSlideStylePanZoom,
        SetSlideshowSlideStyleMosaic,
        SetSlideshowSlideStyleDissolve,
        SetSlideshowShuffleOn,
        SetSlideshowShuffleOff,
        FromSlideshow
    }

    private final ComponentProfiler slideshowProfiler;
    private final Map<SlideSpeed, MetricsEvent> speedEvents = new HashMap<>();
    private final Map<SlideStyle, MetricsEvent> styleEvents = new HashMap<>();
    /**
     * Values not put in the constructor, such as any SettingsEntryType other than FROM_SLIDESHOW,
     * make get return null, which is passed to trackEvent as is.
     */
    private final Map<SettingsMenuManager.SettingsEntryType, MetricsEvent> entrypoints = new HashMap<>();

    public SlideshowPreferenceTracker(Profiler profiler) {
        slideshowProfiler = new ComponentProfiler(profiler, SlideshowPreferenceTracker.class);
        speedEvents.put(SlideSpeed.SLOW, MetricsEvent.SetSlideshowSlideSpeedSlow);
        speedEvents.put(SlideSpeed.MEDIUM, MetricsEvent.SetSlideshowSlideSpeedMedium);
        speedEvents.put(SlideSpeed.FAST, MetricsEvent.SetSlideshowSlideSpeedFast);
        styleEvents.put(SlideStyle.PANZOOM, MetricsEvent.SetSlideshowSlideStylePanZoom);
        styleEvents.put(SlideStyle.MOSAIC, MetricsEvent.SetSlideshowSlideStyleMosaic);
        styleEvents.put(SlideStyle.DISSOLVE, MetricsEvent.SetSlideshowSlideStyleDissolve);
        // The only mapped entry: settings opened with type FROM_SLIDESHOW report FromSlideshow.
        entrypoints.put(SettingsMenuManager.SettingsEntryType.FROM_SLIDESHOW, MetricsEvent.FromSlideshow);
    }

    @Override
    public final void trackPreferredStyle(SlideStyle style) {
        slideshowProfiler.trackEvent(styleEvents.get(style));
    }

    @Override
    public final void trackPreferredSpeed(SlideSpeed speed) {
        // Example: FAST reports SetSlideshowSlideSpeedFast.
        slideshowProfiler.trackEvent(speedEvents.get(speed));
    }

    @Override
    public final void trackSettingsEntry(SettingsMenuManager.SettingsEntryType settingsEntryType) {
        slideshowProfiler.trackEvent(entrypoints.get(settingsEntryType));
    }
}
