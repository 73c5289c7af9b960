/*
 * Decodes image files into NativeTexture objects through a native library. The first fillTexture
 * call queries the GL maximum texture size and calls the native init; later calls use that size as
 * the decode limit. Only a UriResource with a file scheme is accepted, and anything else throws
 * FillTextureException or IllegalArgumentException. Each decode is timed through the profiler,
 * which setProfiler must supply first.
 */
package com.amazon.gallery.foundation.gfx;

import android.net.Uri;
import android.opengl.GLES10;

import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.gfx.texture.UriResource;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.log.GLogger;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class NativeTextureSource implements TextureSource {
    private static final String TAG = NativeTextureSource.class.getName();
    /**
     * Static, so the size queried by one instance is shared by every instance.
     */
    private static int MAX_IMAGE_DIMENSION = 2048;
    private ComponentProfiler profiler;
    private volatile boolean isInitialized = false;
    private int decodeFormat = 0;
    private boolean doFrequencyAnalysis = false;

    public enum MetricEvent {
        FillTexture;
    }

    public NativeTextureSource(int decodeFormat){
        this.decodeFormat = decodeFormat;
    }

    @Override
    public final FillTextureResult fillTexture( TextureResource textureResource, int textureWidth, int textureHeight )
            throws FillTextureException {
        // The lock makes the max-size query and native init run once per instance even with
        // concurrent callers; the GL query needs a current GL context on the calling thread.
        synchronized ( this ) {
            if ( !this.isInitialized ) {
                this.isInitialized = true;
                int[] maxTextureSize = new int[ 1 ];
                GLES10.glGetIntegerv( GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0 );
                GLogger.i( TAG, "Max texture size is %d", maxTextureSize[ 0 ] );
                MAX_IMAGE_DIMENSION = maxTextureSize[0];
                init();
            }
        }
        if ( !( textureResource instanceof UriResource ) ) {
            throw new IllegalArgumentException( "textureResource is not a UriResource" );
        }
        UriResource uriResource = (UriResource) textureResource;
        Uri uri = uriResource.uri;
        // Only file paths reach the native decoder; other schemes go to the error path below.
        if ("file".equals(uri.getScheme())) {
            Object key = uriResource.key;
            NativeTexture texture = new NativeTexture();

            String path = uri.getPath();
            // Uses the profiler from setProfiler, which must have been called before a file URI is
            // filled.
            Timer timer = this.profiler.newTimer( MetricEvent.FillTexture );
            try {
                timer.start();
                try {
                    this.fillTexture( path, textureWidth, textureHeight, MAX_IMAGE_DIMENSION, texture, doFrequencyAnalysis, decodeFormat );
                    texture.setDataDecoded();
                    texture.setKey( key );
                } catch ( Exception exception ) {
                    throw new FillTextureException( "Native decoding with fillTexture failed.", exception );
                }
                FillTextureResult result = new FillTextureResult();
                result.texture = texture;
                result.status = TextureSourceStatus.OK;
                // The timer is stopped only on success but is removed in every case, including
                // when decoding throws.
                timer.stop();
                return result;
            } finally {
                timer.remove();
            }
        }
        
        DebugAssert.assertMsg(uri + " is not supported by NativeTextures");
        // Mask URIs outside the app cache so that private paths stay out of the log
        String uriString = uri.toString();
        String loggedUri = uriString != null && !uriString.startsWith("file:///data/data/com.amazon.photos/cache/")
                ? StringUtils.repeat('*', uriString.length()) : uriString;
        GLogger.e(TAG, "%s is not supported by NativeTextures", loggedUri);
        throw new FillTextureException("Only File URIs are supported by NativeTextures");
    }

    public final void setProfiler(Profiler profiler) {
        this.profiler = new ComponentProfiler( profiler, NativeTextureSource.class );
    }

    @Override
    public final void refetchTextureData( TextureResource textureResource, int width, int height, TextureJobPriorityInterface priority,
            Set<TextureReadyCallback> callbacks )
    {}

    /**
     * Implemented in the native library; it fills the given texture and may throw, which the
     * caller wraps in FillTextureException.
     */
    public native void fillTexture( String path, int width, int height, int maxImageDim, NativeTexture nativeTexture, boolean doFrequencyAnalysis, int decodeFormat )
            throws Exception;

    public native void init();

    static {
        // Loaded when the class initializes, so the native methods are linked before any instance
        // can call them.
        System.loadLibrary( "foundation-gfx-native" );
    }
}
