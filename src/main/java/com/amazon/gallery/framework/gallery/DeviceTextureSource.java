/*
 * Fills a texture for a device media item, reading a smaller JPG cut from the disk store when the
 * item is bigger than the requested texture. fillTexture rounds the larger side of both the
 * texture and the item with MathUtils.roundPower2 and compares them. If the item is not bigger, it
 * hands the resource straight to localUriTextureSource. Otherwise it looks up a cached cut, asks
 * deviceAssetCutter to make one synchronously if none is on disk, and fills from that file's URI.
 * PNG originals are first turned into a full-size JPG stored in the disk store, so the cutter gets
 * a JPG path.
 */
package com.amazon.gallery.framework.gallery;

import android.net.Uri;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.gfx.texture.UriResource;
import com.amazon.gallery.foundation.image.ImageConverter;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.math.MathUtils;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.utils.DeviceAssetCutter;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * A texture source for Device assets which are bigger than the requested texture
 */
public class DeviceTextureSource implements TextureSource {
    private final static String TAG = DeviceTextureSource.class.getName();
    /**
     * Every cut this class requests or stores is a JPG, and requested cuts use scale-to-fit, so
     * lookups and stores must agree on these.
     */
    private final static Asset.AssetType ASSET_TYPE = Asset.AssetType.JPG;
    private static final ScaleMode DEFAULT_SCALE_MODE = ScaleMode.SCALE_TO_FIT;
    /**
     * Every path of fillTexture ends in this delegate; this class only picks which URI it decodes.
     */
    private final TextureSource localUriTextureSource;
    private final DiskStore diskStore;
    private final DeviceAssetCutter deviceAssetCutter;

    public DeviceTextureSource(TextureSource localUriTextureSource, DiskStore diskStore, DeviceAssetCutter deviceAssetCutter) {
        this.localUriTextureSource = localUriTextureSource;
        this.diskStore = diskStore;
        this.deviceAssetCutter = deviceAssetCutter;
    }

    @Override
    public final FillTextureResult fillTexture(TextureResource texture, int textureWidth, int textureHeight) throws FillTextureException {
        // Only DeviceTextureResource carries the MediaItem needed here; other types fail with an
        // unchecked IllegalArgumentException rather than FillTextureException.
        if (!(texture instanceof DeviceTextureResource)) {
            throw new IllegalArgumentException("TextureSource has to be of type DeviceTextureResource");
        }
        DeviceTextureResource deviceTextureResource = (DeviceTextureResource) texture;
        final MediaItem mediaItem = deviceTextureResource.mediaItem;

        TextureSource.FillTextureResult fillTextureResult;

        // True only when the item's larger side still rounds above the texture's larger side, so a
        // cut can be smaller than the original.
        boolean isSizeableIntoCache =
                MathUtils.roundPower2(Math.max(textureWidth, textureHeight)) <
                MathUtils.roundPower2(Math.max(mediaItem.getWidth(), mediaItem.getHeight()));

        if (!isSizeableIntoCache) {
            fillTextureResult = localUriTextureSource.fillTexture(texture, textureWidth, textureHeight);
        } else {
            Asset asset = diskStore.getAsset(mediaItem, textureWidth, textureHeight, ASSET_TYPE, DEFAULT_SCALE_MODE);

            // A store entry whose file has been deleted is treated as missing, so it is cut again.
            if (asset == null || !asset.getAsset().exists()) {
                String localPath = mediaItem.getLocalPath();

                // PNG is detected by a case-insensitive ".png" path suffix and replaced by a JPG
                // path; getLocalPath must not be null here.
                final String bestOriginal = localPath.toUpperCase().endsWith(".PNG")
                        ? getBestJpgCutFromPng(mediaItem, false) : localPath;
                // The call blocks until the cut is done; the longer texture side is passed as the
                // target size, and the provider just returns the path chosen above.
                deviceAssetCutter.createAssetFromLocalMediaItemSynchronous(mediaItem, new DeviceAssetCutter.FileProvider() {
                    @Override
                    public String provideFile() {
                        return bestOriginal;
                    }
                }, Math.max(textureWidth, textureHeight));

                // The new cut is found only by querying the store again with the same key.
                asset = diskStore.getAsset(mediaItem, textureWidth, textureHeight, ASSET_TYPE, DEFAULT_SCALE_MODE);

                if (asset == null || !asset.getAsset().exists()) {
                    GLogger.e(TAG, "Unable to cut device asset for %s", mediaItem.getLocalPath());
                    // Null here sends control to the fallback below, which decodes the original.
                    asset = null;
                }
            }

            if (asset != null) {
                // The original texture key is kept, so the result is tied to the requested texture
                // even though the data comes from the cut's file URI.
                UriResource uriResource = new UriResource(texture.getTextureKey(),
                        Uri.fromFile(new File(asset.getAsset().getAbsolutePath())));
                fillTextureResult = localUriTextureSource.fillTexture(uriResource, textureWidth, textureHeight);
            } else {
                fillTextureResult = localUriTextureSource.fillTexture(texture, textureWidth, textureHeight);
            }
        }

        return fillTextureResult;
    }

    /**
     * Returns a path to a full-size JPG for a PNG item; the fallback flag limits recursion to one
     * retry, after which the original PNG path is returned.
     */
    private String getBestJpgCutFromPng(MediaItem mediaItem, boolean fallback) {
        Asset asset = diskStore.getAsset(mediaItem, mediaItem.getWidth(),
                mediaItem.getHeight(), Asset.AssetType.JPG, DEFAULT_SCALE_MODE);

        if (asset != null && asset.getAsset().exists()) {
            return asset.getAsset().getAbsolutePath();
        } else {
            if (fallback) {
                return mediaItem.getLocalPath();
            }
            // A null result from the converter means conversion failed, so the PNG path is used
            // unchanged.
            ByteArrayOutputStream jpgOut = ImageConverter.png2jpg(new File(mediaItem.getLocalPath()));
            if (jpgOut == null) {
                return mediaItem.getLocalPath();
            }
            ByteArrayInputStream jpgIn = new ByteArrayInputStream(jpgOut.toByteArray());
            try {
                // Stored at the item's own width and height, so the lookup on the retry below uses
                // the same key.
                diskStore.storeAsset(jpgIn, jpgOut.size(), mediaItem, mediaItem.getWidth(),
                        mediaItem.getHeight(), Asset.AssetType.JPG);
            } finally {
                // Both streams are closed even if storing throws.
                IOUtils.closeQuietly(jpgOut);
                IOUtils.closeQuietly(jpgIn);
            }

            return getBestJpgCutFromPng(mediaItem, true);
        }
    }

    /**
     * No-op: the texture data is never refetched, and the callbacks are not called.
     */
    @Override
    public final void refetchTextureData(TextureResource texture, int width, int height,
            final TextureJobPriorityInterface textureJobPriorityTracker, Set<TextureReadyCallback> onTextureChangedCalls) {

        // Intentionally empty
    }
}
