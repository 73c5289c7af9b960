/*
 * Wraps a media item as an MP4 drawable with null for the two remaining constructor arguments, and
 * reports its multi-select kind as NOT_ALLOWED.
 */
package com.amazon.gallery.thor.video;

import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectKind;
import com.amazon.gallery.framework.model.media.MediaItem;

public final class DummyVideoDrawable extends MediaItemDrawable {
    public DummyVideoDrawable(MediaItem mediaItem) {
        super(mediaItem, Asset.AssetType.MP4, null, null);
    }

    @Override
    public final MultiSelectKind getKind() {
        return MultiSelectKind.NOT_ALLOWED;
    }
}
