/*
 * Produces a texture for a local video by locating its cached thumbnail image file and handing
 * that file to LocalUriTextureSource as a file: URI. Resources of any other type cause an
 * IllegalArgumentException. A thumbnail file that does not exist becomes a FillTextureException,
 * and refetchTextureData does nothing.
 */
package com.amazon.gallery.foundation.gfx;

import android.content.Context;
import android.net.Uri;

import com.amazon.gallery.foundation.image.VideoThumbnailUtils;

import java.io.File;
import java.util.Set;

public final class LocalVideoThumbnailTextureSource implements TextureSource {

    private Context context;
    private LocalUriTextureSource localTextureResource;

    public LocalVideoThumbnailTextureSource(Context context,
            LocalUriTextureSource localTextureResource) {
        this.context = context;
        this.localTextureResource = localTextureResource;
    }

    @Override
    public final void refetchTextureData(TextureResource textureResource, int width, int height,
            TextureJobPriorityInterface priority, Set<TextureReadyCallback> textureReadyCallbacks) {
        // no-op
    }
    
    @Override
    public final FillTextureResult fillTexture(TextureResource textureResource, 
            int width, int height) throws FillTextureException {
        
        if (!(textureResource instanceof LocalVideoThumbnailResource)) {
            throw new IllegalArgumentException("textureResource is not a LocalVideoThumbnailResource");
        }

        LocalVideoThumbnailResource localVideoThumbnailResource 
                = (LocalVideoThumbnailResource)textureResource;
        
        // Existence of the returned file is the only success test applied; the result is not
        // checked for null.
        File localVideoThumbnail = VideoThumbnailUtils.getThumbnailFromCache(context,
                localVideoThumbnailResource,
                2);

        if (!localVideoThumbnail.exists()) {
            String errMessage = "Thumbnail for the video " + localVideoThumbnailResource.localPath
                    + " can't be generated";
            throw new FillTextureException(errMessage);
        }

        // Uri.fromFile gives a file: URI, so the delegate applies its file-existence check and
        // chooses a decoder by the thumbnail file's extension, not the video's.
        Uri localVideoThumbnailUri = Uri.fromFile(localVideoThumbnail);
        
        // The new UriResource reuses the video resource's key, so the decoded texture keeps the
        // same key as the video resource.
        return localTextureResource.fillTexture(
                new UriResource(localVideoThumbnailResource.key, localVideoThumbnailUri),
                width, height);
    }

}
