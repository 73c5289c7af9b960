/*
 * Builds the drawable for a media item, choosing it by whether the item has a local path and then
 * by PHOTO or VIDEO. Photos become PhotoMediaItemDrawables; videos go through
 * newThumbnailDrawable. Texture sources and other collaborators are stored in fields through
 * setters, and each drawable reads them when it is built. Any other media type yields null.
 */
package com.amazon.gallery.framework.gallery;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import com.amazon.gallery.foundation.gfx.texture.LocalVideoThumbnailResource;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.materials.Tex2dMaterial;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.video.ThumbnailDrawable;
import com.amazon.gallery.framework.gallery.video.VideoInfoManager;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;

import java.io.File;
import java.lang.ref.WeakReference;

public class MediaItemDrawableFactory {
    /**
     * Every field below is read when a drawable is built, so its setter must run before
     * createMediaItemDrawable, or the drawable is given null.
     */
    protected Activity activityContext;
    protected TextureSource cloudTextureSource;
    protected Handler handler;
    protected TextureSource localTextureSource;
    protected TextureSource deviceTextureSource;
    protected TextureSource videoTextureSource;
    protected ViewManager viewManager;
    protected DiskStore diskStore;
    protected NetworkConnectivity networkConnectivity;
    private final VideoInfoManager videoInfoManager;
    protected TextureSource videoThumbnailTextureSource;

    public MediaItemDrawableFactory() {
        videoInfoManager = new VideoInfoManager();
    }

    /**
     * A non-null local path selects device-side resources, and otherwise cloud ones. Types other
     * than PHOTO and VIDEO return null, which callers must handle.
     */
    public final MediaItemDrawable createMediaItemDrawable(MediaItem item) {
        final MediaItemDrawable itemDrawable;
        boolean isLocalDataId = item.getLocalPath() != null;
        if (isLocalDataId) {
            switch (item.getType()) {
            case PHOTO:
                Uri imageUri = Uri.parse(item.getLocalPath());
                String scheme = imageUri.getScheme();

                if (!("content".equals(scheme) || "file".equals(scheme))) {
                    imageUri = Uri.fromFile(new File(item.getLocalPath()));
                }

                ObjectID objectId = item.getObjectId();
                return new PhotoMediaItemDrawable(item, Asset.AssetType.JPG, deviceTextureSource,
                        new DeviceTextureResource(objectId, imageUri, item));
            case VIDEO:
                // Local videos build their thumbnail resource from the path and name and draw from
                // videoThumbnailTextureSource, unlike cloud videos, which use cloudTextureSource.
                LocalVideoThumbnailResource textureResource = new LocalVideoThumbnailResource(
                        item.getObjectId(), item.getLocalPath(), item.getName());
                itemDrawable = newThumbnailDrawable(videoThumbnailTextureSource, textureResource, item);
                break;
            default:
                itemDrawable = null;
                break;
            }
        } else {
            switch (item.getType()) {
            case PHOTO:
                // Cloud photos and videos share cloudTextureSource and a MediaTextureResource
                // keyed by the item's object ID.
                itemDrawable = new PhotoMediaItemDrawable(item, Asset.AssetType.JPG, cloudTextureSource,
                        new MediaTextureResource(item));
                break;
            case VIDEO:
                itemDrawable = newThumbnailDrawable(cloudTextureSource, new MediaTextureResource(item), item);
                break;
            default:
                itemDrawable = null;
                break;
            }
        }
        return itemDrawable;
    }

    /**
     * The material is applied only when a drawable was produced, so unsupported types still return
     * null.
     */
    public final MediaItemDrawable createMediaItemDrawable(MediaItem item, Tex2dMaterial material) {
        MediaItemDrawable mediaItemDrawable = createMediaItemDrawable(item);
        if (mediaItemDrawable != null) {
            mediaItemDrawable.setImageMaterial(material);
        }
        return mediaItemDrawable;
    }

    /**
     * Protected so subclasses can change how video drawables are built. The Activity and
     * ViewManager are wrapped in fresh WeakReferences, so the drawable does not stop them from
     * being garbage collected, while the handler, disk store and connectivity are held strongly.
     */
    protected ThumbnailDrawable newThumbnailDrawable(TextureSource textureSource,
            TextureResource textureResource, MediaItem mediaItem) {
        return new ThumbnailDrawable(mediaItem, Asset.AssetType.JPG, textureSource, textureResource,
                new WeakReference<Activity>(activityContext), videoTextureSource, handler, diskStore,
                networkConnectivity, new WeakReference<ViewManager>(viewManager));
    }

    public final void setCloudTextureSource(TextureSource textureSource) {
        cloudTextureSource = textureSource;
    }

    public final void setLocalTextureSource(TextureSource textureSource) {
        localTextureSource = textureSource;
    }

    public final void setDeviceTextureSource(TextureSource textureSource) {
        deviceTextureSource = textureSource;
    }

    public final void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    public final void setVideoThumbnailTextureSource(TextureSource textureSource) {
        videoThumbnailTextureSource = textureSource;
    }

    public final void setUIHandler(Handler handler) {
        this.handler = handler;
    }

    public final void setVideoTextureSource(TextureSource textureSource) {
        videoTextureSource = textureSource;
    }

    public final void setActivityContext(Activity activity) {
        activityContext = activity;
    }

    public final void setDiskStore(DiskStore diskStore) {
        this.diskStore = diskStore;
    }

    public final void setNetworkConnectivity(NetworkConnectivity networkConnectivity) {
        this.networkConnectivity = networkConnectivity;
    }
}
