/*
 * Decodes a UriResource's bitmap at the requested size through BitmapDecoder and wraps it in an
 * AndroidTexture keyed by the resource key, timing each decode with a profiler timer. setContext
 * and setProfiler must be called before fillTexture, since both fields are used without null
 * checks. Refetching does nothing.
 */
package com.amazon.gallery.foundation.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.amazon.gallery.foundation.image.BitmapDecoder;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;

import java.util.Set;

/**
 * Fills a texture with a Bitmap loaded from a given Uri.
 */
public class AndroidUriTextureSource implements TextureSource {
    private static final String TAG = AndroidUriTextureSource.class.getName();

    public static enum MetricEvent {
        FillTexture
    }

    private ComponentProfiler profiler;

    private Context context;

    @Override
    public final FillTextureResult fillTexture(TextureResource textureResource, int width, int height)
            throws FillTextureException {
        if (!(textureResource instanceof UriResource)) {
            throw new IllegalArgumentException("textureResource is not a PathResource");
        }
        
        // The timer is created before the try, so finally removes it on every exit, including the
        // failure throw; stop is reached only on success.
        Timer timer = profiler.newTimer(MetricEvent.FillTexture);
        try {

            UriResource source = (UriResource)textureResource;
            Uri uri = source.uri;
            Object key = source.key;
            
            // Started after the cast, so it measures only decoding and texture setup.
            timer.start();
            Bitmap bitmap = BitmapDecoder.loadBitmapFromUri(this.context, uri, width, height);
            Texture newTexture = new AndroidTexture();
            FillTextureResult res = new FillTextureResult();
            res.texture = newTexture;
            res.status = com.amazon.gallery.foundation.gfx.TextureSource.TextureSourceStatus.OK;
            
            if (bitmap != null) {
                ((AndroidTexture)newTexture).initTextureWithBitmapAndKey(bitmap, key);
            } else {     
                // A null decode becomes a fill failure; the finally block still removes the timer.
                throw new FillTextureException();
            }
            timer.stop();
            
            return res;  
        } finally {
            timer.remove();
        }
        
    }

    @Override
    public final void refetchTextureData(TextureResource textureResource,
            int width, int height,
            TextureJobPriorityInterface newPriority,
            Set<TextureReadyCallback> callbacks) {
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setProfiler(Profiler profiler) {
        // Wraps the given profiler in a ComponentProfiler tagged with this class, which
        // fillTexture uses for its timer.
        this.profiler = new ComponentProfiler(profiler, AndroidUriTextureSource.class);
    }
}
