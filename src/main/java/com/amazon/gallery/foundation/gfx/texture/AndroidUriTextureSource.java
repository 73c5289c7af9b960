/*
 * Decodes a bitmap for a UriResource through BitmapDecoder at the requested width and height,
 * wraps it in a new AndroidTexture keyed by the resource key, and times each attempt with a
 * component profiler. setContext and setProfiler must be called before fillTexture, since both
 * fields are used without null checks. Refetching does nothing.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.image.BitmapDecoder;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;

import java.util.Set;

/**
 * Decodes a bitmap from a Uri.
 */
public class AndroidUriTextureSource implements TextureSource {

    private static final String TAG = AndroidUriTextureSource.class.getName();

    public enum MetricEvent {
        FillTexture
    }

    private ComponentProfiler profiler;
    private Context context;

    @Override
    public final FillTextureResult fillTexture(TextureResource textureResource, int width, int height) throws FillTextureException {
        FillTextureResult result;

        if (!(textureResource instanceof UriResource)) {
            throw new IllegalArgumentException("textureResource is not a PathResource");
        }

        // A timer is created for each call and removed in the finally block even when decoding
        // throws; stop is reached only when a bitmap was produced.
        Timer timing = profiler.newTimer(MetricEvent.FillTexture);
        try {
            UriResource resource = (UriResource)textureResource;
            Uri uri = resource.uri;
            Object key = resource.key;

            timing.start();

            Bitmap bitmap = BitmapDecoder.loadBitmapFromUri(context, uri, width, height);

            AndroidTexture texture = new AndroidTexture();

            result = new FillTextureResult();
            result.texture = texture;
            result.status = TextureSourceStatus.OK;

            // A null decode result is reported as FillTextureException, and the partly built
            // result is dropped.
            if (bitmap == null) {
                throw new FillTextureException();
            }
            texture.initTextureWithBitmapAndKey(bitmap, key);

            timing.stop();
        }finally {
            timing.remove();
        }
        return result;
    }


    @Override
    public final void refetchTextureData(TextureResource textureResource, int width, int height, TextureJobPriorityInterface tjpi, Set<TextureReadyCallback> textureReadyCallbacks) {
        // not supported.
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setProfiler(Profiler profiler) {
        // The given profiler is wrapped so its metrics are tagged with this class.
        this.profiler = new ComponentProfiler(profiler, AndroidUriTextureSource.class);
    }
}
