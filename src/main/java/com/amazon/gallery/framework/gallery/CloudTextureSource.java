package com.amazon.gallery.framework.gallery;

import android.net.Uri;

import com.amazon.gallery.foundation.debug.TextureCallbackDebugInfo;
import com.amazon.gallery.foundation.debug.TextureCallbackDebugger;
import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.gfx.texture.UriResource;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.disk.ContentLoadCallback;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Texture source that fills textures from images already cached in the DiskStore and, on refetch,
 * downloads JPG assets through the NetworkStore. Decoding is handed to the local texture source.
 */
public class CloudTextureSource implements TextureSource {

    /**
     * Tag for logging
     */
    public static final String TAG = CloudTextureSource.class.getName();
    /**
     * Asset type to be retrieved from the cloud
     */
    public static final Asset.AssetType ASSET_TYPE = Asset.AssetType.JPG;
    /**
     * Default scale mode
     */
    private static final ScaleMode DEFAULT_SCALE_MODE = ScaleMode.SCALE_TO_FIT;
    /**
     * Local texture source for reading the file and building texture
     */
    protected TextureSource localTextureSource;
    /**
     * Used to load images from the cloud
     */
    protected final NetworkStore networkStore;
    /**
     * Store to retrieve and store media items locally
     */
    protected final DiskStore diskStore;

    protected TextureLibrary textureLibrary = TextureLibrary.getInstance();
    /**
     * Scale mode in which to display the image
     */
    private ScaleMode scaleMode;
    /**
     * Null until setProfiler is called, so every metrics call below checks it first.
     */
    private ComponentProfiler profiler;

    /**
     * Constructor
     * @param networkStore Used to load images from the cloud
     * @param diskStore Store to retrieve and store media items locally
     * @param scaleMode Scale mode in which to display the image
     */
    public CloudTextureSource(final NetworkStore networkStore,
            final DiskStore diskStore, final ScaleMode scaleMode) {
        this.networkStore = networkStore;
        this.diskStore = diskStore;
        this.scaleMode = scaleMode;
    }

    /**
     * Set the local texture source by which to build textures with
     * retrieved data
     * @param localTextureSource Local texture source
     */
    public final void setLocalTextureSource(final TextureSource localTextureSource) {
        this.localTextureSource = localTextureSource;
    }

    @Override
    public final FillTextureResult fillTexture(final TextureResource textureResource,
                                         final int maxWidth, final int maxHeight) throws FillTextureException {
        // The check runs before any store access, so a wrong resource type fails without touching
        // disk or network.
        if (!(textureResource instanceof MediaTextureResource)) {
            throw new IllegalArgumentException("TextureSource has to be of type MediaTextureResource");
        }

        MediaTextureResource resource = (MediaTextureResource) textureResource;
        FillTextureResult result;
        MediaItem mediaItem = resource.mediaItem;

        // Get best asset from DiskStore
        Asset asset = diskStore.getAsset(mediaItem, maxWidth, maxHeight, ASSET_TYPE, scaleMode);

        // Check if asset is unavailable or does not exist
        if (asset == null || !asset.getAsset().exists()) {
            // Get other available assets from DiskStore
            List<Asset> assets = diskStore.getAssets(mediaItem);
            Asset selectedAsset = null;
            int numFound = assets.size();

            if (numFound > 0) {
                // Loop through all available assets
                for (Asset aset : assets) {
                    // The first JPG asset found is kept whatever its size. A later JPG replaces it
                    // only if it is larger and still no larger than the bigger of maxWidth and
                    // maxHeight. With a bound of 800 and sizes 256, 512, 1024 in that order, 512
                    // is chosen. In the order 1024, 256, 512, the 1024 asset stays.
                    if (selectedAsset == null && aset.getAssetType() == ASSET_TYPE) {
                        
                        // find the first match on asset type
                        selectedAsset = aset;
                    } else if (aset.getAssetType() == ASSET_TYPE
                            && selectedAsset.getP2Size() < aset.getP2Size()
                            && aset.getP2Size() <= Math.max(maxWidth, maxHeight)) {

                        // Find the largest asset that is not larger than the max size we want
                        selectedAsset = aset;
                    }
                }

                // At this point we should have selected the largest Asset from cache
                // that can fill the texture nicely
                if (null != selectedAsset) {
                    File assetImageFile = selectedAsset.getAsset();
                    if (assetImageFile == null || !assetImageFile.exists()) {
                        result = new FillTextureResult();
                        result.texture = null;
                        result.status = TextureSourceStatus.NO_TEXTURE;
                        // Asset file doesn't exist
                        if (profiler != null) {
                            profiler.trackEvent(DiskStore.MetricsEvent.CacheMiss);
                        }
                    } else {
                        // Asset image file exists and its data is used to fill texture
                        result = fillTextureWithData(resource, assetImageFile.getAbsolutePath(), maxWidth,
                                maxHeight);
                        // This overwrites the status returned by the local source, so a fallback
                        // asset is always reported as temporary and never as final.
                        result.status = TextureSourceStatus.TEMPORARY_TEXTURE;
                        if (profiler != null) {
                            profiler.trackEvent(DiskStore.MetricsEvent.CachePartialHit);
                        }
                    }
                    // Every path through a selected asset returns here. The code below handles
                    // only the case where no asset of ASSET_TYPE was cached.
                    return result;
                }
            } 
            result = new FillTextureResult();
            result.texture = null;
            result.status = TextureSourceStatus.NO_TEXTURE;
            if (profiler != null) {
                profiler.trackEvent(DiskStore.MetricsEvent.CacheMiss);
            }
        } else {
            // Full hit: the asset that DiskStore picked for the requested size exists on disk.
            if (profiler != null) {
                profiler.trackEvent(DiskStore.MetricsEvent.CacheHit);
            }
            // DiskStore asset is available and used to fill texture
            result = fillTextureWithData(resource, asset.getAsset().getAbsolutePath(), maxWidth,
                    maxHeight);
        }

        return result;
    }

    /**
     * Fills the texture from the image file at the given path using the local texture source.
     */
    private FillTextureResult fillTextureWithData(MediaTextureResource resource, String assetImagePath,
            final int maxWidth, final int maxHeight) throws FillTextureException {
        final File assetImageFile = new File(assetImagePath);
        UriResource deviceTextureResource = new UriResource(resource.getTextureKey(),
                Uri.fromFile(assetImageFile));
        // setLocalTextureSource must have been called before any fill reaches this line. The
        // texture key of the original resource is kept, so the texture is stored under the same
        // key.
        return localTextureSource.fillTexture(deviceTextureResource,
                maxWidth, maxHeight);
    }

    @Override
    public final void refetchTextureData(TextureResource textureResource,
                                   final int desiredWidth, final int desiredHeight,
                                   final TextureJobPriorityInterface priority,
                                   final Set<TextureReadyCallback> callbacks) {
        MediaTextureResource resource = (MediaTextureResource) textureResource;
        // Inside the anonymous callback, this refers to the callback, so the outer source is
        // captured here and passed back to the texture library.
        final CloudTextureSource thisInstance = this;

        networkStore.loadContent(resource.mediaItem, desiredWidth, desiredHeight, scaleMode,
                ASSET_TYPE, new ContentLoadCallback() {
            @Override
            public void onContentLoadSuccess() {
                TextureCallbackDebugger.notifyListeners(callbacks, TextureCallbackDebugInfo.NETWORK_LOAD_COMPLETE);

                // Priority is read when the download completes, not when it was requested. A
                // request demoted in the meantime leaves the data on disk but builds no texture.
                if (priority.getPriority().shouldLoadFromNetwork()) {
                    // Priority is still the same, request the texture to be loaded
                    textureLibrary.requestTexture(thisInstance, textureResource, desiredWidth,
                            desiredHeight, priority, callbacks);
                } else {
                    // Priority has been lowered, the texture is not loaded to conserve memory
                    TextureCallbackDebugger.notifyListeners(callbacks,
                            TextureCallbackDebugInfo.NETWORK_LOAD_COMPLETE_BUT_PRIORITY_CHANGED);
                }
            }

            @Override
            public void onContentLoadFailure() {
                // Every waiting callback is told of the failure before the debug listeners are
                // notified.
                for (TextureReadyCallback callback : callbacks) {
                    callback.onTextureLoadFailed();
                }
                TextureCallbackDebugger.notifyListeners(callbacks, TextureCallbackDebugInfo.NETWORK_LOAD_FAILED);
            }
        }, true, priority);

        TextureCallbackDebugger.notifyListeners(callbacks, TextureCallbackDebugInfo.CLOUD_REQUEST_SENT);
    }

    public final void setProfiler(Profiler profiler) {
        // Events are tagged with DiskStore as their component, so the hit and miss counts from
        // this class are reported under the disk store.
        this.profiler = new ComponentProfiler(profiler, DiskStore.class);
    }

}
