/*
 * Builds an overlay for either a whole collection or one media item within a collection, then
 * converts the laid-out views into a composite drawable through the base factory.
 */
package com.amazon.gallery.framework.gallery.app.overlay;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.drawable.CompositeSourcedDrawable;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.gallery.view.overlay.CollectionOverlayLayout;
import com.amazon.gallery.framework.gallery.view.overlay.MediaItemCollectionOverlayLayout;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.EnumSet;

public final class ItemOrCollectionOverlayFactory extends BaseOverlayFactory {
    /**
     * A null mediaItem selects CollectionOverlayLayout, which takes no item. Any other value
     * selects MediaItemCollectionOverlayLayout built around that item. Both lay out within
     * appRegion.
     */
    @Override
    public final CompositeSourcedDrawable getOverlay(MediaItem mediaItem, RectF appRegion, LayoutType layoutType, EnumSet<FocusType> enumSet) {
        return super.getOverlay(appRegion, (mediaItem == null ? new CollectionOverlayLayout(this.context, this.inflatedViewCache, layoutType, enumSet) : new MediaItemCollectionOverlayLayout(this.context, mediaItem, this.inflatedViewCache, layoutType, enumSet)).layout(appRegion));
    }
}
