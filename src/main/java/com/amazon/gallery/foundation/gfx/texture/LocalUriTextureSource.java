/*
 * Chooses a decoder for a UriResource by path suffix. Paths ending in .cloud, .device, .jpg or
 * .jpeg go to the native source first and fall back to the Android Uri source when it throws
 * FillTextureException. Every other path, and any path when no native source was given, goes
 * straight to the Android source, whose exceptions reach the caller. Refetching does nothing.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.util.Log;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.NativeTextureSource;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.utils.log.GLogger;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/**
 * LocalUriTextureSource loads a texture from a locally visible path, using the native texture source
 * where possible and falling back to the android texture source.
 */
public class LocalUriTextureSource implements TextureSource {

    private static final String TAG = LocalUriTextureSource.class.getName();
    private NativeTextureSource nativeTextureSource;
    private AndroidUriTextureSource androidTextureSource;

    public LocalUriTextureSource(NativeTextureSource nativeTextureSource,
                                 AndroidUriTextureSource androidTextureSource) {
        this.nativeTextureSource = nativeTextureSource;
        this.androidTextureSource = androidTextureSource;
    }

    @Override
    public final FillTextureResult fillTexture(TextureResource textureResource, int width, int height) throws FillTextureException {

        FillTextureResult result;
        if (!(textureResource instanceof UriResource)) {
            throw new IllegalArgumentException("textureResource is not a UriResource");
        }

        UriResource resource = (UriResource)textureResource;
        String path = resource.uri.getPath();
        // For file URIs a missing file is only logged with a FillTextureException attached;
        // decoding still goes ahead.
        if ("file".equals(resource.uri.getScheme())) {
            File txFile = new File(path);
            if (!txFile.exists()) {
                String noFileExistsMesg = "Can't decode texture as a file for corresponding uri doesn't exists " + path;
                GLogger.ex(TAG, noFileExistsMesg, new FillTextureException(noFileExistsMesg));
            }
        }

        //TODO Use explicit resource types rather than overloading the
        // paths with a magic suffix (or alternatively a UriResource pointing to a plain file)
        if (path.toUpperCase(Locale.ROOT).endsWith(".CLOUD")
                || path.toUpperCase(Locale.ROOT).endsWith(".DEVICE")
                || path.toUpperCase(Locale.ROOT).endsWith(".JPG")
                || path.toUpperCase(Locale.ROOT).endsWith(".JPEG")) {

            // The native source may be null; matching paths then use the Android source alone.
            if (nativeTextureSource != null) {
                try {
                    result = nativeTextureSource.fillTexture(resource, width, height);
                } catch (FillTextureException e) {
                    // Only FillTextureException triggers the retry; other exceptions from the
                    // native source propagate, and a failure in the fallback is thrown to the
                    // caller.
                    Log.e(TAG, "Fallback onto android texture source decoding after native path failure", e);
                    // in case of failed result -- try android texture source as fallback
                    result = androidTextureSource.fillTexture(resource, width, height);
                }
            } else {
                result = androidTextureSource.fillTexture(resource, width, height);
            }

        } else {
            // Suffix matching upper-cases with Locale.ROOT, so photo.Jpg matches in any locale,
            // while a path such as photo.png lands here.
            result = androidTextureSource.fillTexture(resource, width, height);
        }
        return result;
    }

    @Override
    public final void refetchTextureData(TextureResource textureResource, int width, int height, TextureJobPriorityInterface tjpi,
                                   Set<TextureReadyCallback> textureReadyCallbacks) {
        // not supported.
    }
}
