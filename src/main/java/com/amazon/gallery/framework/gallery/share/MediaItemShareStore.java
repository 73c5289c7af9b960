/*
 * Gives another app a file for a media item; the content provider reuses getImageFile. A local
 * file that still exists is returned as it is. Otherwise the disk store's asset of the requested
 * size and type is used, downloaded once when absent, and copied into the shared directory. Every
 * failure ends in null rather than an exception.
 */
package com.amazon.gallery.framework.gallery.share;

import android.content.Context;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Prepares media items' files for other apps: an item on the device is shared as its own file;
 * a cloud item's image is taken from the disk store, downloaded there when missing, and copied
 * under the item's name into the shared directory.
 */
public class MediaItemShareStore implements ShareStore {
    private static final String TAG = MediaItemShareStore.class.getName();

    private final Context context;
    private final DiskStore diskStore;
    private final NetworkStore networkStore;

    public MediaItemShareStore(Context context, DiskStore diskStore, NetworkStore networkStore) {
        this.context = context;
        this.diskStore = diskStore;
        this.networkStore = networkStore;
    }

    @Override
    public File getSharedDirectory() {
        // Prefers the external cache. getExternalCacheDir returns null when external storage is
        // unavailable, and the internal cache is then used.
        final File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        // The directory is not created here. FileUtils.copyFile creates the destination's missing
        // parent directories.
        return new File(cache, "shared");
    }

    /**
     * Blocks while the image downloads, so it runs off the main thread.
     *
     * @return the file to share, or null if there is none
     */
    @Override
    public File prepareMediaItemForSharing(MediaItem mediaItem, int width, int height, Asset.AssetType assetType) {
        // A local path whose file is gone falls through to the disk and network path, so the item
        // can still be shared from the cloud.
        if (mediaItem.getLocalPath() != null) {
            final File local = new File(mediaItem.getLocalPath());
            if (local.exists()) {
                return local;
            }
        }
        final File image = getImageFile(diskStore, networkStore, mediaItem, width, height, assetType);
        if (image == null) {
            return null;
        }
        // The copy is named after the item only, so preparing the same item again overwrites its
        // earlier copy whatever size or type was asked for.
        final File shared = new File(getSharedDirectory(), mediaItem.getName());
        try {
            FileUtils.copyFile(image, shared);
        } catch (IOException e) {
            // A copy failure is logged and reported as null, the same as a missing image.
            GLogger.ex(TAG, "Can't copy the item to share", e);
            return null;
        }
        return shared;
    }

    /**
     * The item's image of the size in the disk store, downloaded there first when it is missing;
     * blocks while it downloads.
     *
     * @return the image's file, or null if there is none
     */
    static File getImageFile(DiskStore diskStore, NetworkStore networkStore, MediaItem mediaItem, int width,
            int height, Asset.AssetType assetType) {
        // Looks up the cached asset first, always with SCALE_TO_FIT, so nothing is downloaded when
        // a matching file already exists.
        Asset asset = diskStore.getAsset(mediaItem, width, height, assetType, ScaleMode.SCALE_TO_FIT);
        // Downloads only when nothing usable is cached, and looks again only if the load reports
        // success. After a failed load the earlier result stays, and the final check turns it into
        // null.
        if ((asset == null || !asset.getAsset().exists())
                && networkStore.loadContentSynchronously(mediaItem, width, height, ScaleMode.SCALE_TO_FIT, assetType)) {
            asset = diskStore.getAsset(mediaItem, width, height, assetType, ScaleMode.SCALE_TO_FIT);
        }
        // An asset whose file does not exist counts as none.
        return asset == null || !asset.getAsset().exists() ? null : asset.getAsset();
    }

    @Override
    public File prepareThumbnailForSharing(MediaItem mediaItem, int width, int height) {
        // Thumbnails take the same path forced to JPG. A local item therefore shares its original
        // file, whatever size is asked for.
        return prepareMediaItemForSharing(mediaItem, width, height, Asset.AssetType.JPG);
    }
}
