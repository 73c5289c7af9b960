/*
 * Single-method contract for building the composite overlay drawn on a media item, given its
 * bounds, layout type and current focus states.
 */
package com.amazon.gallery.framework.gallery;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.drawable.CompositeSourcedDrawable;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.EnumSet;

public interface OverlayFactory {
    public CompositeSourcedDrawable getOverlay(MediaItem mediaItem, RectF bounds, LayoutType item, EnumSet<FocusType> focusTypes);
}
