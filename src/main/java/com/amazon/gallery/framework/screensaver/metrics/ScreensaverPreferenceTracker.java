/*
 * Turns screensaver settings choices into profiler events. The constructor fills three lookup
 * tables that map slide speeds, slide styles and settings entry points to MetricsEvent constants.
 * Each track method looks up its argument in one table and passes the result to a
 * ComponentProfiler that wraps the given Profiler under this class. The tables are filled once and
 * only read afterwards, so construction is the only call that must come first.
 */
package com.amazon.gallery.framework.screensaver.metrics;

import android.content.Context;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.screensaver.preference.SettingsMenuManager;
import com.amazon.gallery.framework.screensaver.preference.SlideSpeed;
import com.amazon.gallery.framework.screensaver.preference.SlideStyle;

import java.util.HashMap;
import java.util.Map;

public class ScreensaverPreferenceTracker implements PreferenceTracker {
    private static final String TAG = ScreensaverPreferenceTracker.class.getName();

    /**
     * Constants passed to ComponentProfiler.trackEvent; the lookup tables below choose among them
     * by the user's setting.
     */
    public enum MetricsEvent {
        SelectScreenSaverContent,
        SelectScreenSaverAmazonCollection,
        SelectScreenSaverRecent,
        SelectScreenSaverAlbum,
        SetScreenSaverSlideSpeed,
        SetScreenSaverSlideSpeedSlow,
        SetScreenSaverSlideSpeedMedium,
        SetScreenSaverSlideSpeedFast,
        SetScreenSaverSlideStyle,
        SetScreenSaverSlideStylePanZoom,
        SetScreenSaverSlideStyleMosaic,
        SetScreenSaverSlideStyleDissolve,
        SetScreenSaverIdleTime,
        SetScreenSaverIdleTime5min,
        SetScreenSaverIdleTime10min,
        SetScreenSaverIdleTime15min,
        SetScreenSaverIdleTimeNever,
        SetScreenSaverShuffleOn,
        SetScreenSaverShuffleOff,
        SelectScreenSaverSetting,
        SettingsFromRunningScreensaver,
        SettingsFromSetAsScreensaver
    }

    private final ComponentProfiler screensaverProfiler;
    private final Context context;
    /**
     * Each map is keyed by a setting value. A key with no entry makes get return null, and that
     * null goes to trackEvent unchanged.
     */
    private final Map<SlideSpeed, MetricsEvent> speedEvents = new HashMap<>();
    private final Map<SlideStyle, MetricsEvent> styleEvents = new HashMap<>();
    private final Map<SettingsMenuManager.SettingsEntryType, MetricsEvent> entrypoints = new HashMap<>();

    public ScreensaverPreferenceTracker(Context context, Profiler profiler) {
        this.context = context;
        // The shared Profiler is wrapped together with this class, and every event from this
        // tracker goes through this one wrapper.
        screensaverProfiler = new ComponentProfiler(profiler, ScreensaverPreferenceTracker.class);
        speedEvents.put(SlideSpeed.SLOW, MetricsEvent.SetScreenSaverSlideSpeedSlow);
        speedEvents.put(SlideSpeed.MEDIUM, MetricsEvent.SetScreenSaverSlideSpeedMedium);
        speedEvents.put(SlideSpeed.FAST, MetricsEvent.SetScreenSaverSlideSpeedFast);
        styleEvents.put(SlideStyle.PANZOOM, MetricsEvent.SetScreenSaverSlideStylePanZoom);
        styleEvents.put(SlideStyle.MOSAIC, MetricsEvent.SetScreenSaverSlideStyleMosaic);
        styleEvents.put(SlideStyle.DISSOLVE, MetricsEvent.SetScreenSaverSlideStyleDissolve);
        // Only these three entry types are mapped here; FROM_SLIDESHOW, which
        // SlideshowPreferenceTracker maps, has no entry in this table.
        entrypoints.put(SettingsMenuManager.SettingsEntryType.FROM_RUNNING_SCREENSAVER, MetricsEvent.SettingsFromRunningScreensaver);
        entrypoints.put(SettingsMenuManager.SettingsEntryType.FROM_SCREEN_SAVER_SETTINGS, MetricsEvent.SelectScreenSaverSetting);
        entrypoints.put(SettingsMenuManager.SettingsEntryType.FROM_SET_AS_SCREEN_SAVER, MetricsEvent.SettingsFromSetAsScreensaver);
    }

    @Override
    public final void trackPreferredStyle(SlideStyle style) {
        // Example: MOSAIC looks up SetScreenSaverSlideStyleMosaic, and that constant is reported.
        screensaverProfiler.trackEvent(styleEvents.get(style));
    }

    @Override
    public final void trackPreferredSpeed(SlideSpeed speed) {
        screensaverProfiler.trackEvent(speedEvents.get(speed));
    }

    @Override
    public final void trackSettingsEntry(SettingsMenuManager.SettingsEntryType settingsEntryType) {
        // FROM_SCREEN_SAVER_SETTINGS reports SelectScreenSaverSetting, unlike the From-named
        // constants the other two entry types map to.
        screensaverProfiler.trackEvent(entrypoints.get(settingsEntryType));
    }
}
