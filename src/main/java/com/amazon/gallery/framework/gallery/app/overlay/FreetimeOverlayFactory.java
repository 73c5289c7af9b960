/*
 * Builds the overlay for a media item by laying out a FreetimeCollectionOverlayLayout in the app
 * region and handing the resulting views to the base getOverlay.
 */
package com.amazon.gallery.framework.gallery.app.overlay;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.drawable.CompositeSourcedDrawable;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.gallery.view.overlay.FreetimeCollectionOverlayLayout;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.EnumSet;

public final class FreetimeOverlayFactory extends BaseOverlayFactory {
    /**
     * Uses the context and view cache most recently set through the base factory's setters.
     */
    @Override
    public final CompositeSourcedDrawable getOverlay(MediaItem mediaItem, RectF appRegion, LayoutType layoutType, EnumSet<FocusType> enumSet) {
        return super.getOverlay(appRegion, new FreetimeCollectionOverlayLayout(this.context, mediaItem, this.inflatedViewCache, layoutType, enumSet).layout(appRegion));
    }
}
