/*
 * Two callbacks with no arguments, called as an overlay appears and as it disappears.
 */
package com.amazon.gallery.framework.kindle.ftue;

/**
 * Told when a page of the add-photos flow covers the gallery and when it goes away.
 */
public interface ShowOverlayListener {
    void onOverlayShow();

    void onOverlayHide();
}
