/*
 * Supplies GPU textures for playing videos and fetches video playback URLs. fillTexture looks up
 * the VideoSurfaceTexture registered for the object id in a VideoTextureResource, uploads its
 * latest frame, and returns it in a shared result object. loadVideoURL fixes the request size from
 * the current video quality, builds a URL operation through the RestClient, and runs it on the
 * foreground network queue, which reports to the caller's handler. Refetching texture data is not
 * supported.
 */
package com.amazon.gallery.framework.gallery.video;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.gallery.video.player.VideoQuality;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.operations.GetMediaItemURLOperation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VideoTextureSource implements TextureSource {
    public static final String TAG = VideoTextureSource.class.getName();
    /**
     * A missing entry makes fillTexture return null rather than throw.
     */
    private final Map<ObjectID, VideoSurfaceTexture> textureMap = new HashMap<ObjectID, VideoSurfaceTexture>();
    /**
     * One result object is reused; each fillTexture call overwrites its texture, so callers should
     * read it before the next call.
     */
    private final FillTextureResult result = new FillTextureResult();
    private final RestClient restClient;
    private final NetworkExecutor networkExecutor;

    public VideoTextureSource(RestClient restClient) {
        this.restClient = restClient;
        networkExecutor = NetworkExecutor.getInstance();
    }

    @Override
    public final FillTextureResult fillTexture(TextureResource textureResource, int width, int height) throws FillTextureException {
        // Any other TextureResource type fails here with ClassCastException.
        VideoTextureResource videoTextureResource = ((VideoTextureResource) textureResource);
        ObjectID objectId = videoTextureResource.objectId;
        VideoSurfaceTexture texture = textureMap.get(objectId);
        if (texture == null) {
            return null;
        }
        else {
            result.texture = texture;
            // Pushes a new frame to the texture only if the surface has one waiting.
            texture.uploadTexImageIfAvailable();
            return result;
        }
    }

    @Override
    public final void refetchTextureData(TextureResource imageResource, int width, int height, TextureJobPriorityInterface priority, Set<TextureReadyCallback> callbacks) {
        // Every call throws.
        throw new UnsupportedOperationException();
    }

    public final void loadVideoURL(MediaItem mediaItem, int width, int height, NetworkExecutor.ResultHandler<String> callback) {
        try {

            // The 360p, 480p and 720p qualities replace the caller's size with their own
            // dimensions; any other quality keeps the width and height passed in.
            VideoQuality currentQuality = VideoQuality.CURRENT_QUALITY;
            switch(currentQuality) {
            case _360P:
            case _480P:
            case _720P:
                width = currentQuality.getWidth();
                height = currentQuality.getHeight();
                break;
            default:
                break;
            }

            GetMediaItemURLOperation urlOperation = restClient.getMediaItemURLOperation(mediaItem.getObjectId(), SennaMediaType.VIDEO, width, height, ScaleMode.SCALE_TO_FIT);
            networkExecutor.executeForeground(urlOperation, callback);
        } catch (InvalidParameterException e) {
            GLogger.e(TAG, "Can't get video URL", e);
        }
    }
}
