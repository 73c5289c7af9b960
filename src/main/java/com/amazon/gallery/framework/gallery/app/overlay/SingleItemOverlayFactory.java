/*
 * Builds the overlay for a single media item by laying out a SingleOverlayLayout in the app region
 * and passing its views to the base getOverlay.
 */
package com.amazon.gallery.framework.gallery.app.overlay;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.drawable.CompositeSourcedDrawable;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.gallery.view.overlay.SingleOverlayLayout;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.EnumSet;

public final class SingleItemOverlayFactory extends BaseOverlayFactory {
    /**
     * The layout receives the item, the context, the view cache and the layout type.
     */
    @Override
    public final CompositeSourcedDrawable getOverlay(MediaItem mediaItem, RectF appRegion, LayoutType layoutType, EnumSet<FocusType> enumSet) {
        return super.getOverlay(appRegion, new SingleOverlayLayout(this.context, mediaItem, this.inflatedViewCache, layoutType).layout(appRegion));
    }
}
