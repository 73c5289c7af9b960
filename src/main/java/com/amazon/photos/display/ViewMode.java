/*
 * Five view modes; single and zoom views hold taps for double-tap.
 */
package com.amazon.photos.display;

public enum ViewMode {
    ALBUM_COVER_VIEW, ALBUM_LIST_VIEW, ALBUM_VIEW, SINGLE_VIEW, ZOOM_VIEW;
}
