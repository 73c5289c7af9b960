/*
 * Shared base for preference holders. It fixes the storage key names and holds the last-read album
 * id, shuffle flag, style, speed and start delay, which the final getters return as they stand.
 * Nothing here reads storage and all of these fields start unset, so a subclass must fill them
 * before the getters are useful.
 */
package com.amazon.gallery.framework.screensaver.preference;

import android.content.Context;

public abstract class AbstractScreenSaverPreferences implements ScreenSaverPreferences {

    final Context context;
    protected final String albumIdKey, shuffleKey, styleKey, speedKey;
    protected String albumId;
    protected boolean isShuffled;
    protected SlideStyle style;
    protected SlideSpeed speed;
    protected StartTime timeDelay;

    protected AbstractScreenSaverPreferences(final Context context) {
        this.context = context;
        this.albumIdKey = "key_album";
        this.shuffleKey = "key_suffle";
        this.styleKey = "key_slide_style";
        this.speedKey = "key_slide_speed";
    }

    /**
     * Scans the constants in order and returns the first whose toString equals text. Null or
     * unmatched text, or an empty values array, yields defaultValue.
     */
    protected static <T extends Enum> T getFromString(final T[] values, final String text, final T defaultValue) {
        for (final T v : values) {
            if (v.toString().equals(text)) {
                return v;
            }
        }
        return defaultValue;
    }

    @Override
    public final String getAlbumId() {
        return albumId;
    }

    @Override
    public final boolean isShuffle() {
        return isShuffled;
    }

    @Override
    public final SlideStyle getStyle() {
        return style;
    }

    @Override
    public final SlideSpeed getSpeed() {
        return speed;
    }

    /**
     * Not final, unlike the other getters, so a subclass may return its delay some other way.
     */
    @Override
    public StartTime getTimeDelay() {
        return timeDelay;
    }
}
