package com.amazon.gallery.framework.screensaver.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * An {@link ScreenSaverSharedPreferences} is responsible for persisting and retrieving value of
 * user preferences for the screen saver.
 */
public final class ScreenSaverSharedPreferences extends SlideshowSharedPreferences {

    public ScreenSaverSharedPreferences(final Context context) {
        super(context);
        // init runs after the base constructor returns, so every instance created here has its
        // sharedPreferences set.
        init();
    }

    @Override
    protected final void init() {
        // The app's default preferences, where the last index that setAlbumId resets is kept.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected final void readValues() {
        super.readValues();
        // timeDelay is read through StartTime, after the base values have been read.
        timeDelay = StartTime.readPreference(context);
    }

    @Override
    public final StartTime getTimeDelay() {
        return timeDelay;
    }

    public final Bundle toBundle() {
        // Reads stored values first. style, speed and timeDelay must be non-null here, since
        // toString is called on each. The Bundle is sized for its five entries.
        readValue();
        final Bundle b = new Bundle(5);
        b.putString(albumIdKey, albumId);
        b.putBoolean(shuffleKey, isShuffled);
        b.putString(styleKey, style.toString());
        b.putString(speedKey, speed.toString());
        b.putString("timeDelay", timeDelay.toString());
        return b;
    }
}
