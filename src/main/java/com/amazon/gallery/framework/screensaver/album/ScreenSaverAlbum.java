/*
 * Read-only view of one album; lookups and stored preferences use the key, not the name.
 */
package com.amazon.gallery.framework.screensaver.album;

/**
 * An album the screensaver can show: its name, its key (what the preferences store) and its item
 * count.
 */
public interface ScreenSaverAlbum {
    String getName();

    String getKey();

    int getCount();

    /**
     * Whether the album is offered in the screensaver's album list.
     */
    boolean isValidPreference();
}
