/*
 * Turns a media item and a requested display size into a file path under the app's cache, with one
 * folder per item in the cloud or device area, and writes, lists and picks among those files.
 * Reads go through getAsset or getBestExistingAsset; writes go through storeAsset, which then runs
 * the evictor over both areas. The path getOriginal gives for a cloud download lies in the same
 * item folder, so that file is trimmed by the same eviction.
 */
package com.amazon.gallery.framework.data.store;

import android.content.Context;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.math.MathUtils;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Keeps resized copies (assets) of media items on disk, and the originals downloaded from the
 * cloud. Device items' assets and cloud items' files live in separate areas, each kept within its
 * capacity by the evictor, least recently used first: reading an asset counts as a use.
 */
public class DiskStore {

    private static final String TAG = DiskStore.class.getName();

    public enum MetricsEvent {
        CacheHit,
        CachePartialHit,
        CacheMiss
    }

    private final File cloudArea;
    private final File deviceArea;
    private final DiskEvictor diskEvictor;

    public DiskStore(Context context, DiskEvictor diskEvictor) {
        File root = new File(context.getCacheDir(), "diskstore");
        this.cloudArea = new File(root, "cloud");
        this.deviceArea = new File(root, "device");
        this.diskEvictor = diskEvictor;
    }

    /**
     * The asset that shows the item fitted into width by height.
     */
    public Asset getAsset(MediaItem mediaItem, int width, int height, Asset.AssetType assetType) {
        return getAsset(mediaItem, width, height, assetType, ScaleMode.SCALE_TO_FIT);
    }

    /**
     * The asset of the size that shows the item in width by height as the scale mode asks, never
     * larger than the item itself. Its file may not exist yet.
     */
    public Asset getAsset(MediaItem mediaItem, int width, int height, Asset.AssetType assetType, ScaleMode scaleMode) {
        int itemSize = Math.max(mediaItem.getWidth(), mediaItem.getHeight());
        int size = Math.max(width, height);
        // When the item's dimensions are unknown (0), the longer side of the request is used
        // unscaled.
        if (itemSize > 0) {
            float widthScale = (float) width / mediaItem.getWidth();
            float heightScale = (float) height / mediaItem.getHeight();
            // For a 4000x3000 item asked for 1000x1000, fit takes min(0.25, 0.333) and gives 1000,
            // fill takes the max and gives round(1333.3)=1333, and NO_RESIZE keeps 4000. The min
            // with itemSize below stops any upscaling.
            float scale = scaleMode == ScaleMode.NO_RESIZE ? 1f : scaleMode == ScaleMode.SCALE_TO_FILL
                    ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
            size = Math.min(itemSize, Math.round(itemSize * scale));
        }
        // max(size, 1) keeps zero out of the power-of-two rounding. The rounded size names the
        // file, so requests that round alike share one asset.
        Asset asset = asset(mediaItem, MathUtils.roundPower2(Math.max(size, 1)), assetType);
        // Refreshing the time marks the file as used, so the evictor, which deletes the oldest
        // modification times first, keeps it longer.
        if (asset.getAsset().exists()) {
            asset.getAsset().setLastModified(System.currentTimeMillis());
        }
        return asset;
    }

    /**
     * The item's assets that exist, smallest first.
     */
    public List<Asset> getAssets(MediaItem mediaItem) {
        List<Asset> assets = new ArrayList<Asset>();
        File[] files = itemDir(mediaItem).listFiles();
        // listFiles gives null while the item's folder doesn't exist yet, which is treated as no
        // assets.
        for (File file : files == null ? new File[0] : files) {
            String[] parts = file.getName().split("\\.");
            for (Asset.AssetType type : Asset.AssetType.values()) {
                // Only "<digits>.<known extension>" names count: "1024.jpg" gives a JPG asset of
                // size 1024, while "original" (one part) and "1024.jpg.tmp" (three parts) are
                // skipped, so downloads and partly written files never appear as assets.
                if (parts.length == 2 && parts[0].matches("\\d+") && parts[1].equals(type.extension)) {
                    assets.add(new Asset(file, type, Integer.parseInt(parts[0])));
                }
            }
        }
        // getBestExistingAsset depends on this ascending order.
        Collections.sort(assets, new Comparator<Asset>() {
            @Override
            public int compare(Asset a, Asset b) {
                return a.getP2Size() - b.getP2Size();
            }
        });
        return assets;
    }

    /**
     * The largest existing asset no larger than maxSize, or null.
     */
    public Asset getBestExistingAsset(MediaItem mediaItem, int maxSize) {
        Asset best = null;
        // Since the list is ascending, the last match is the largest: assets of 256, 512 and 2048
        // with a maxSize of 1000 give 512. Formats are not filtered, and unlike getAsset this
        // doesn't refresh the file's time.
        for (Asset asset : getAssets(mediaItem)) {
            if (asset.getP2Size() <= maxSize) {
                best = asset;
            }
        }
        return best;
    }

    /**
     * The item's own file: its local file if that exists, else where its download from the cloud
     * is kept.
     */
    public File getOriginal(MediaItem mediaItem) {
        if (mediaItem.getLocalPath() != null) {
            File local = new File(mediaItem.getLocalPath());
            if (local.exists()) {
                return local;
            }
        }
        // Only a path: the file may not exist, and because it sits in the item's folder, eviction
        // can delete it.
        return new File(itemDir(mediaItem), "original");
    }

    /**
     * Stores the stream as the item's asset for a width by height image, then evicts what no
     * longer fits. Returns the asset's file, or null if it could not be written.
     */
    public File storeAsset(InputStream in, long size, MediaItem mediaItem, int width, int height,
                           Asset.AssetType assetType) {
        // Unlike getAsset, the size comes straight from width and height, not from the item's
        // dimensions or a scale mode.
        File file = asset(mediaItem, MathUtils.roundPower2(Math.max(Math.max(width, height), 1)), assetType).getAsset();
        // Writing to a side file and then renaming it means no half-written asset ever appears
        // under its real name; getAssets ignores the ".tmp" name.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try {
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IOException("Cannot make " + file.getParent());
            }
            out = new FileOutputStream(temp);
            long copied = IOUtils.copyLarge(in, out);
            out.close();
            // A negative size means the length is unknown, so only the rename is checked.
            // Otherwise a copy of any other length fails.
            if ((size >= 0 && copied != size) || !temp.renameTo(file)) {
                throw new IOException("Stored " + copied + " of " + size + " bytes to " + file);
            }
        } catch (IOException e) {
            GLogger.ex(TAG, "Cannot store an asset", e);
            // closeQuietly covers a failure before out.close(), and deleting the temp file leaves
            // no partial data behind.
            IOUtils.closeQuietly(out);
            temp.delete();
            return null;
        }
        // This runs only after a successful write. It covers both areas, whichever area the item
        // belongs to.
        diskEvictor.evict(cloudArea, deviceArea);
        // The new file has the newest time and so goes last, but it can still be evicted when the
        // area can't hold it; null is returned then.
        return file.exists() ? file : null;
    }

    private File itemDir(MediaItem mediaItem) {
        // The area chosen here decides both where the item's files go and which capacity limits
        // them; each folder is named by the object id.
        File area = MediaItemUtil.isCloudMediaItem(mediaItem) ? cloudArea : deviceArea;
        return new File(area, mediaItem.getObjectId().toString());
    }

    private Asset asset(MediaItem mediaItem, int p2Size, Asset.AssetType assetType) {
        return new Asset(new File(itemDir(mediaItem), p2Size + "." + assetType.extension), assetType, p2Size);
    }
}
