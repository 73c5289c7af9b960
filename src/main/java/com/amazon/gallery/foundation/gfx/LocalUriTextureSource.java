/*
 * Decodes a texture for a URI-based resource, picking a decoder by the path's extension.
 * fillTexture rejects anything but a UriResource and logs, without stopping, when a file: URI
 * names a missing file. Paths ending in .cloud, .device, .jpg or .jpeg, in any case, go to the
 * native source when one was supplied; if it throws FillTextureException, the Android source
 * decodes instead. Every other path goes straight to the Android source, and refetchTextureData
 * does nothing.
 */
package com.amazon.gallery.foundation.gfx;

import android.util.Log;

import com.amazon.gallery.foundation.utils.log.GLogger;

import java.io.File;
import java.util.Locale;
import java.util.Set;

public class LocalUriTextureSource implements TextureSource {

    private static final String TAG = LocalUriTextureSource.class.getName();
    /**
     * May be null, in which case every path is decoded by the Android source.
     */
    private NativeTextureSource nativeTextureSource;
    /**
     * Used for all non-matching extensions and as the fallback, so it must be non-null.
     */
    private AndroidUriTextureSource androidTextureSource;

    public LocalUriTextureSource(NativeTextureSource nativeTextureSource,
            AndroidUriTextureSource androidTextureSource) {
        this.nativeTextureSource = nativeTextureSource;
        this.androidTextureSource = androidTextureSource;
    }
    
    @Override
    public final void refetchTextureData(TextureResource textureResource, int width, int height,
            TextureJobPriorityInterface priority, Set<TextureReadyCallback> textureReadyCallbacks) {
        // no-op
    }

    @Override
    public final FillTextureResult fillTexture(TextureResource textureResource, 
            final int width, final int height) throws FillTextureException {

        if (!(textureResource instanceof UriResource)) {
            throw new IllegalArgumentException("textureResource is not a UriResource");
        }

        UriResource uriResource = (UriResource)textureResource;
        
        String uriPath = uriResource.uri.getPath();
        String schemePart = uriResource.uri.getScheme();
        if ("file".equals(schemePart)) {
            File uriFile = new File(uriPath);
            if (!uriFile.exists()) {
                // logged only; decoding is still attempted below
                String errorMsg = "Can't decode texture as a file for corresponding uri doesn't exists " + uriPath;
                GLogger.ex(TAG, errorMsg ,new FillTextureException(errorMsg));
            }
        }
        // Upper-casing with Locale.ROOT makes the suffix tests case-insensitive and independent of
        // the device locale, e.g. "/photos/a.Jpg" becomes "/PHOTOS/A.JPG" and matches ".JPG".
        String path = uriPath.toUpperCase(Locale.ROOT);

        boolean pathIsRemote = path.endsWith(".CLOUD")
                || path.endsWith(".DEVICE");
        boolean pathIsJpeg = path.endsWith(".JPG") || path.endsWith(".JPEG");
        boolean useNativeTextureSource = pathIsRemote || pathIsJpeg;

        FillTextureResult fillTextureResult = null;
        // Example: "/sdcard/b.png" sets neither flag and goes to the Android source; "/x/c.jpeg"
        // goes to the native source when it is non-null.
        if (useNativeTextureSource && nativeTextureSource != null) {
            try {
                fillTextureResult = nativeTextureSource.fillTexture(uriResource, width, height);
            } catch (FillTextureException e) {
                Log.e(TAG,
                        "Fallback onto android texture source decoding after native path failure",
                        e);
                // A FillTextureException from this fallback call is not caught and propagates to
                // the caller.
                fillTextureResult = androidTextureSource.fillTexture(uriResource, width, height);
            }
        } else {
            fillTextureResult = androidTextureSource.fillTexture(uriResource, width, height);
        }
        return fillTextureResult;
    }

}
