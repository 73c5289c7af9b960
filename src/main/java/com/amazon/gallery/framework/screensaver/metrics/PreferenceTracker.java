/*
 * Metrics hooks: each call records one choice, namely the slide style, the slide speed, or which
 * settings entry the user opened.
 */
package com.amazon.gallery.framework.screensaver.metrics;

import com.amazon.gallery.framework.screensaver.preference.SettingsMenuManager;
import com.amazon.gallery.framework.screensaver.preference.SlideSpeed;
import com.amazon.gallery.framework.screensaver.preference.SlideStyle;

/**
 * Records the settings chosen in the screensaver and slide show menus.
 */
public interface PreferenceTracker {
    void trackPreferredStyle(SlideStyle style);

    void trackPreferredSpeed(SlideSpeed speed);

    void trackSettingsEntry(SettingsMenuManager.SettingsEntryType settingsEntryType);
}
