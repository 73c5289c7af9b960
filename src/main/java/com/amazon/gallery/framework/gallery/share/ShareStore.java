package com.amazon.gallery.framework.gallery.share;

import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.io.File;

/**
 * A ShareStore manages files stored in the shared directory for sharing.
 */
public interface ShareStore {
    /**
     * Root directory whose files this store manages for sharing.
     */
    public File getSharedDirectory();

    /**
     * Returns the file to share for the item at the requested size and asset type.
     */
    public File prepareMediaItemForSharing(MediaItem mediaItem, int width, int height, Asset.AssetType assetType);

    public File prepareThumbnailForSharing(MediaItem mediaItem, int width, int height);
}
