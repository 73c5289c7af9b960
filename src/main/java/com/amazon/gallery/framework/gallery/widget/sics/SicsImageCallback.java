/*
 * Callback for one image requested from the cache: loaded with its drawable, later unloaded, or
 * failed with the identifier and the cause.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

import android.graphics.drawable.Drawable;

/**
 * Told when an image requested through the image cache is loaded, unloaded or failed.
 */
public interface SicsImageCallback {
    void onImageLoaded(Drawable drawable);

    void onImageUnloaded();

    void onImageError(String identifier, Exception ex);
}
