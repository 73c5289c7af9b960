/*
 * Photo drawable that reports the PHOTO multi-select kind and delegates construction to
 * MediaItemDrawable. The factory builds it with the JPG asset type for both device and cloud
 * photos.
 */
package com.amazon.gallery.framework.gallery;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectKind;
import com.amazon.gallery.framework.model.media.MediaItem;

public final class PhotoMediaItemDrawable extends MediaItemDrawable {
    @Override
    public final MultiSelectKind getKind() {
        return MultiSelectKind.PHOTO;
    }

    public PhotoMediaItemDrawable(MediaItem mediaItem, Asset.AssetType assetType,
                                  TextureSource textureSource, TextureResource textureResource) {
        super(mediaItem, assetType, textureSource, textureResource);
    }

    /**
     * Overridden only to make it final; the behavior is the base class's.
     */
    @Override
    public final void setRect(RectF rectangle) {
        super.setRect(rectangle);
    }
}
