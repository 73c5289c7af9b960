package com.amazon.gallery.framework.gallery.widget.pipeline;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.image.BitmapDecoder;
import com.amazon.gallery.foundation.image.Dimension;
import com.amazon.gallery.foundation.image.ImageUtils;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * A pipeline stage operation that resolves the {@link Asset} of a {@link MediaItem} from the disk store,
 * generating it for local items or downloading it for remote items when it is missing.
 */
public class GetAssetOperation extends ImageProcessPipelineStageOperation {
    /**
     * The TAG value for this class.
     */
    private static final String TAG = GetAssetOperation.class.getName();

    private final int desiredWidth;
    private final int desiredHeight;
    private final DiskStore diskStore;
    private final NetworkStore networkStore;

    /**
     * Instantiates a new {@link GetAssetOperation} instance.
     *
     * @param diskStore A {@link DiskStore} object to query if the image is cached locally.
     * @param networkStore The {@link NetworkStore} object to use if the image is not cached locally.
     * @param desiredWidth The desired width of the asset.
     * @param desiredHeight The desired height of the asset.
     */
    public GetAssetOperation(DiskStore diskStore, NetworkStore networkStore, int desiredWidth, int desiredHeight) {
        this.diskStore = diskStore;
        this.networkStore = networkStore;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
    }

    /**
     * A MediaItem must be found in context.mediaItem or context.item; execute reads it without a
     * null check.
     */
    @Override
    protected final boolean isInputValid(ImageProcessPipelineContext context) {
        return getMediaItemFromContext(context) != null;
    }

    /**
     * Get a {@link MediaItem} from the specified {@link ImageProcessPipelineContext}.
     * @param context The {@link ImageProcessPipelineContext} to convert to a MediaItem.
     * @return The {@link MediaItem} represented by the {@link ImageProcessPipelineContext} object.
     */
    private static MediaItem getMediaItemFromContext(ImageProcessPipelineContext context) {
        MediaItem mediaItem = null;

        // context.mediaItem takes precedence, so an earlier stage's result is used even when item
        // is some other entity such as a Tag.
        if (context.mediaItem != null) {
            mediaItem = context.mediaItem;
        } else if (context.item != null && context.item instanceof MediaItem) {
            mediaItem = (MediaItem) context.item;
        }

        return mediaItem;
    }

    /**
     * The stage counts as done once the context already holds an asset whose file exists.
     */
    @Override
    protected final boolean isOutputCached(ImageProcessPipelineContext context) {
        return isAssetValid(context.asset);
    }

    /**
     * Find the asset for the specified {@link MediaItem} and desired width/height.
     * @param mediaItem The {@link MediaItem} to find the asset for.
     * @param desiredWidth The desired width of the asset.
     * @param desiredHeight The desired height of the asset.
     * @return The given asset, null if no asset is found.
     */
    private Asset findAsset(MediaItem mediaItem, int desiredWidth, int desiredHeight) {
        // The exact size is tried first. Any stored asset of another size is accepted as a
        // fallback, so an existing thumbnail is reused rather than regenerated. When nothing is
        // stored, the result may still be a record without a file, which is why callers check
        // isAssetValid.
        Asset asset = diskStore.getAsset(mediaItem, desiredWidth, desiredHeight, Asset.AssetType.JPG);
        if (asset == null || !asset.getAsset().exists()) {
            List<Asset> assets = diskStore.getAssets(mediaItem);
            // if we can't find a matching asset
            // fall back to the first stored asset
            if (!assets.isEmpty()) {
                asset = assets.get(0);
            }
        }

        return asset;
    }

    @Override
    protected final void execute(ImageProcessPipelineContext context) {
        MediaItem mediaItem = getMediaItemFromContext(context);

        // Local items have their thumbnail generated from the file on the device. Every other item
        // is requested from the network store.
        if (mediaItem.hasProperty(CommonMediaProperty.LOCAL)) {

            Asset.AssetType assetType = Asset.AssetType.JPG;
            Asset asset = findAsset(mediaItem, desiredWidth, desiredHeight);

            if (isAssetValid(asset)) {
                context.asset = asset;
                return;
            }

            Bitmap bitmap;
            String localPath = mediaItem.getLocalPath();

            switch (mediaItem.getType()) {
                case PHOTO:
                    bitmap = BitmapDecoder.loadBitmapFromFile(localPath, desiredWidth, desiredHeight,
                            mediaItem.getOrientation());
                    break;
                case VIDEO:
                    // Video thumbnails use the MINI_KIND size and ignore the desired dimensions.
                    bitmap = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND);
                    break;
                // An unsupported type leaves bitmap null, which ends in the OperationException
                // below.
                default:
                    bitmap = null;
                    DebugAssert.assertTrue(false);
            }

            if (bitmap == null) {
                throw new StageOperation.OperationException("Can't generate thumbnail for " + mediaItem.getLocalPath());
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The bitmap is encoded as JPEG at quality 80 to match the JPG asset type. The size
            // passed to storeAsset is the encoded byte count.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());

            // The asset is stored under the bitmap's real dimensions, which can differ from the
            // desired ones. The lookup below succeeds through findAsset's fallback to any stored
            // asset.
            diskStore.storeAsset(inputStream, outputStream.size(), mediaItem, bitmap.getWidth(), bitmap.getHeight(),
                    assetType);

            asset = findAsset(mediaItem, desiredWidth, desiredHeight);
            if (!isAssetValid(asset)) {
                throw new StageOperation.OperationException("Can not find generated asset from diskstore for item: "
                        + context.item);
            }

            context.asset = asset;
            return;
        }

        int dimX = mediaItem.getWidth();
        int dimY = mediaItem.getHeight();

        int desiredX = desiredWidth;
        int desiredY = desiredHeight;

        ScaleMode scaleMode = ScaleMode.SCALE_TO_FILL;

        // If the scaled asset fits within 1024x1024, the desired size is requested as is.
        // Otherwise, an asset scaled to fit within 1024x1024 is requested.

        // Computed dimensions are based on fill scaling.
        Dimension assetSize = new Dimension(dimX, dimY);
        Dimension viewSize = new Dimension(desiredX, desiredY);
        // Example: if fill scaling yields 1333x1000, the width exceeds 1024, so a 1024x1024 fit
        // asset is requested instead of the view size.
        Dimension computedSize = ImageUtils.scaleDimension(assetSize, viewSize, ScaleMode.SCALE_TO_FILL);

        if (computedSize.w > 1024 || computedSize.h > 1024) {
            desiredX = desiredY = 1024;
            scaleMode = ScaleMode.SCALE_TO_FIT;
        } else {
            desiredX = desiredWidth;
            desiredY = desiredHeight;
            scaleMode = ScaleMode.SCALE_TO_FILL;
        }

        // The disk store is checked first, and the network is only used on a miss. If the download
        // fails or leaves no file, context.asset stays unset and no exception is thrown, unlike
        // the local branch.
        Asset asset = diskStore.getAsset(mediaItem, desiredX, desiredY, Asset.AssetType.JPG, scaleMode);
        if (isAssetValid(asset)) {
            context.asset = asset;
        } else if (networkStore.loadContentSynchronously(mediaItem, desiredX, desiredY, scaleMode,
                Asset.AssetType.JPG)) {
            asset = diskStore.getAsset(mediaItem, desiredX, desiredY, Asset.AssetType.JPG, scaleMode);
            if (isAssetValid(asset)) {
                context.asset = asset;
            }
        }
    }

    /**
     * Both a null record and a record whose file no longer exists count as missing.
     */
    private static boolean isAssetValid(Asset asset) {
        return asset != null && asset.getAsset().exists();
    }
}
