/*
 * Fills a texture for a local video by looking up the video's thumbnail image file through
 * VideoThumbnailUtils and passing it to the wrapped LocalUriTextureSource, which fills the texture
 * from that file. Refetching is a no-op here.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.content.Context;
import android.net.Uri;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.image.VideoThumbnailUtils;

import java.io.File;
import java.util.Set;

public final class LocalVideoThumbnailTextureSource implements TextureSource {
    private Context context;
    /**
     * Turns the thumbnail file into a texture; this class only finds the file and picks the key.
     */
    private LocalUriTextureSource localTextureResource;

    public LocalVideoThumbnailTextureSource(Context context, LocalUriTextureSource localTextureResource) {
        this.context = context;
        this.localTextureResource = localTextureResource;
    }

    @Override
    public void refetchTextureData(TextureResource textureResource, int w, int h,
                                   TextureJobPriorityInterface priority, Set<TextureReadyCallback> callbacks) {
        // local textures don't refetch
    }

    /*
     * Loads the cached thumbnail of the local video and fills the texture from it through the local URI source.
     */
    @Override
    public FillTextureResult fillTexture(TextureResource textureResource, int w, int h) throws FillTextureException {
        // Any other resource type is a caller error and fails with an unchecked exception rather
        // than FillTextureException.
        if (!(textureResource instanceof LocalVideoThumbnailResource)) {
            throw new IllegalArgumentException("textureResource is not a LocalVideoThumbnailResource");
        }

        LocalVideoThumbnailResource localVideoResource = (LocalVideoThumbnailResource) textureResource;
        final File thumbnail = VideoThumbnailUtils.getThumbnailFromCache(context, localVideoResource, 2);
        if (thumbnail.exists()) {
            // The file URI is paired with the video's own key, so the resulting texture is keyed
            // by the video rather than by the thumbnail path.
            return localTextureResource.fillTexture(new UriResource(
                    localVideoResource.key, Uri.fromFile(thumbnail)), w, h);
        }
        // A missing thumbnail file ends in FillTextureException naming the video's local path.
        throw new FillTextureException("Thumbnail for the video " +
                localVideoResource.localPath + " can't be generated");
    }
}
