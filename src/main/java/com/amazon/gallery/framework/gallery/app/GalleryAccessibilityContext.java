/*
 * Plain mutable holder for the layout, tag name, focused index, single-photo flag and item list
 * that the accessibility helper reads.
 */
package com.amazon.gallery.framework.gallery.app;

import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.DrawableItemList;

public final class GalleryAccessibilityContext {
    public Layout layout;
    public String tagName;
    public int focusIndex;
    public boolean isSinglePhoto;
    public DrawableItemList items;
}
