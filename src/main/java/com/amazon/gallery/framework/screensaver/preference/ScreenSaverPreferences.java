/*
 * Besides the values loaded by readValue, the album choice can be written or reset, and shuffle,
 * style, speed and start delay are read back.
 */
package com.amazon.gallery.framework.screensaver.preference;

/**
 * The stored settings of a screensaver or slide show. readValue loads them, the getters return what
 * was last loaded.
 */
public interface ScreenSaverPreferences {
    void readValue();

    String getAlbumId();

    void setAlbumId(String albumId);

    void resetAlbumPreference();

    boolean isShuffle();

    SlideStyle getStyle();

    SlideSpeed getSpeed();

    StartTime getTimeDelay();
}
