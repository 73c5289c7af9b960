/*
 * A placeholder media item drawable with no media item. It reports zero content size, ignores
 * orientation and texture requests, describes itself as "Unknown type" and is never selectable in
 * multi-select.
 */
package com.amazon.gallery.framework.gallery;

import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectKind;
import com.amazon.gallery.framework.model.media.MediaItem;

public final class EmptyMediaItemDrawable extends MediaItemDrawable {

    /**
     * Built from MediaItemDrawable rather than this class, so toString returns the base class's
     * full name.
     */
    private static final String TAG = MediaItemDrawable.class.getName();

    public EmptyMediaItemDrawable() {
        // All four nulls go to the base constructor, including the texture source and resource.
        super(null, null, null, null);
    }

    @Override
    public final MediaItem getMediaItem() {
        return null;
    }

    @Override
    public final int getContentWidth() {
        return 0;
    }

    @Override
    public final int getContentHeight() {
        return 0;
    }

    /**
     * The real-texture flag in the base class therefore stays false for this drawable.
     */
    @Override
    public final void setOrientation(Texture textureBeingRequested) {
        // Empty drawable does not need to respond to this event
    }

    @Override
    protected final boolean isImageRotated() {
        return false;
    }

    @Override
    public final void requestForTexture(boolean retrying) {
    }

    @Override
    public final String toString() {
        return TAG;
    }

    @Override
    public final String getDescription() {
        return "Unknown type";
    }

    @Override
    public final MultiSelectKind getKind() {
        return MultiSelectKind.NOT_ALLOWED;
    }
}
