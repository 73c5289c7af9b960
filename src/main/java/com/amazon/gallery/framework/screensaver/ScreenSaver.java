/*
 * Contract for a screensaver: it is a drawable list for the renderer, and it reports the
 * collection index of the image it is showing.
 */
package com.amazon.gallery.framework.screensaver;

import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;

/**
 * A screensaver is the drawable list the renderer shows, and knows which item of its collection
 * is on screen.
 */
public interface ScreenSaver extends DrawableList {
    int getCurrentImageIndex();
}
