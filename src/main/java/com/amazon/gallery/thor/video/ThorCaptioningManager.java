/*
 * Adds no behaviour to GalleryCaptioningManager; it is final and only offers a public constructor
 * over the given context.
 */
package com.amazon.gallery.thor.video;

import android.content.Context;

import com.amazon.gallery.framework.gallery.video.captioning.GalleryCaptioningManager;

/**
 * The captions of the videos played on this device: the file beside the video.
 */
public final class ThorCaptioningManager extends GalleryCaptioningManager {
    public ThorCaptioningManager(Context context) {
        super(context);
    }
}
