/*
 * Makes resized JPEG copies of a local media item and hands them to a disk store, one copy per
 * requested size. Each size is rounded to a power of two and mapped onto the item's longer side,
 * so the aspect ratio is kept. The image is decoded from a content URI or a file path, into a
 * pooled bitmap when a pool was given. It is then compressed into a temporary file in the app's
 * external pictures directory and stored, and the temporary file is deleted. An optional file
 * provider replaces the item's own path as the source.
 */
package com.amazon.gallery.framework.gallery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.amazon.gallery.foundation.gfx.texture.BitmapPool;
import com.amazon.gallery.foundation.image.BitmapDecoder;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.math.MathUtils;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class DeviceAssetCutter {
    public static final String TAG = DeviceAssetCutter.class.getName();

    private final DiskStore diskStore;
    private final BitmapPool bitmapPool;
    private final Context appContext;
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);

    public DeviceAssetCutter(final Context appContext, final DiskStore diskStore) {
        this.appContext = appContext;
        this.diskStore = diskStore;
        // Without a pool, each size is decoded into a newly allocated bitmap instead of one
        // acquired from a pool.
        this.bitmapPool = null;
    }

    public DeviceAssetCutter(final Context appContext, final DiskStore diskStore, final BitmapPool bitmapPool) {
        this.appContext = appContext;
        this.diskStore = diskStore;
        this.bitmapPool = bitmapPool;
    }

    /**
     * Runs on the calling thread and handles sizes in the given order. A failure for one size is
     * logged and the loop moves on to the next. An empty size list does nothing.
     */
    public final void createAssetFromLocalMediaItemSynchronous(MediaItem localMediaItem, FileProvider fileProvider, int... desiredDimensions) {
        // If we were given a FileProvider, don't bother trying to cut assets if it doesn't have a path.
        if (fileProvider != null && fileProvider.provideFile() == null) {
            GLogger.e(TAG, "Tried to cut assets from a FileProvider that doesn't provide a path!");
            return;
        }

        // If we don't have a localPath, we aren't going to be able to find the file.
        if (localMediaItem.getLocalPath() == null || localMediaItem.getLocalPath().isEmpty()){
            GLogger.e(TAG, "Tried to cut assets from a local media item that doesn't have a localPath!");
            return;
        }

        // Records whether a size larger than the item's longer side has already been cut, so only
        // the first such size produces an asset.
        boolean storedFullImage = false;
        for (final int size : desiredDimensions) {
            // only one asset larger than the media item itself is generated
            int maxDimension = Math.max(localMediaItem.getWidth(), localMediaItem.getHeight());
            // The oversize check below compares the raw requested size, not this rounded value.
            int roundSize = MathUtils.roundPower2(size);
            if (size > maxDimension) {
                if (storedFullImage) { // skip if we've already generate full size asset, store new one otherwise
                    continue;
                }
                storedFullImage = true;
            }

            // The float multiply comes before the division, so the fraction survives until the
            // final cast. For example, a 4000x3000 item with roundSize 512 gives 512 x 384.
            int width = (int) ((float) roundSize * localMediaItem.getWidth() / maxDimension);
            int height = (int) ((float) roundSize * localMediaItem.getHeight() / maxDimension);

            InputStream inputStream = null;
            OutputStream outputStream = null;
            Bitmap b = null;
            File outFile = null;

            final String localPath;
            if (fileProvider != null) {
                localPath = fileProvider.provideFile();
            } else {
                localPath = localMediaItem.getLocalPath();
            }

            // A content scheme selects the context-based URI decoders. Any other string, including
            // a plain path that parses without a scheme, is decoded as a file path.
            Uri uri = Uri.parse(localPath);
            try {
                if ("content".equals(uri.getScheme())) {
                    if (bitmapPool != null) {
                        // The pooled bitmap is acquired at the target size, and the decoder fills
                        // it in place.
                        b = bitmapPool.acquire(width, height);
                        BitmapDecoder.loadUriToBitmap(b, this.appContext, uri, width, height);
                    } else {
                        b = BitmapDecoder.loadBitmapFromUri(this.appContext, uri, width, height);
                    }
                } else {
                        if (bitmapPool != null) {
                            b = bitmapPool.acquire(width, height);
                            BitmapDecoder.loadFileToBitmap(b, localPath, width, height);
                        } else {
                            b = BitmapDecoder.loadBitmapFromFile(localPath, width, height, 0);
                        }
                }

                if (b != null) {
                    // The name combines the item name with the current time in milliseconds. The
                    // file only holds the compressed bytes until the store has read them, and the
                    // finally block deletes it.
                    outFile = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), localMediaItem.getName() + "-" + System.currentTimeMillis());
                    outFile.createNewFile();
                    outputStream = new FileOutputStream(outFile);
                    if (b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                        // The store reads the compressed bytes back from the temporary file, with
                        // the file's length passed as the size. If compress returns false, nothing
                        // is stored and nothing is logged.
                        inputStream = new FileInputStream(outFile);
                        // store asset
                        File providedFile = diskStore.storeAsset(inputStream, outFile.length(), localMediaItem, width, height, Asset.AssetType.JPG);
                        // A null or missing result is only logged, and the loop continues with the
                        // next size.
                        if (providedFile == null || !providedFile.exists()) {
                            GLogger.e(TAG, "Failed to store file of size: %d x %d", width, height);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                GLogger.ex(TAG, "File not found exception when cutting asset from local", e);
            } catch (IOException e) {
                GLogger.ex(TAG, "IO Exception when cutting asset from local", e);
            } catch (Exception e) {
                GLogger.ex(TAG, "Failed for uncaught Exception while cutting device assets", e);
            } finally {
                // Cleanup runs for every size, whether it succeeded or failed: the streams are
                // closed, the temporary file is deleted, and a pooled bitmap is returned.
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
                if (outFile != null && outFile.exists()) {
                    outFile.delete();
                }
                // Bitmaps decoded without a pool are never released here. The isRecycled check
                // keeps a recycled bitmap out of the pool.
                if (bitmapPool != null && b != null && !b.isRecycled()) {
                    bitmapPool.release(b);
                }
            }
        }
    }

    /**
     * Supplies a different source path. It is called once at the start to reject a null path and
     * again for each size.
     */
    public interface FileProvider {
        String provideFile();
    }
}
