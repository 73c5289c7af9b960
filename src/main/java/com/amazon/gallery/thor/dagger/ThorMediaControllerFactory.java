/*
 * Supplies media controllers for video playback: a standard controller or a FreeTime controller,
 * each built fresh for the given context.
 */
package com.amazon.gallery.thor.dagger;

import android.content.Context;

import com.amazon.gallery.framework.gallery.video.GalleryMediaController;
import com.amazon.gallery.framework.kindle.video.GalleryMediaControllerFactory;
import com.amazon.gallery.thor.video.FreetimeMediaController;
import com.amazon.gallery.thor.video.ThorMediaController;

public final class ThorMediaControllerFactory implements GalleryMediaControllerFactory {

    public ThorMediaControllerFactory() {}

    @Override
    public final GalleryMediaController createController(final Context context) {
        // Returns a new controller on every call, with nothing cached.
        return new ThorMediaController(context);
    }

    @Override
    public final GalleryMediaController createFreetimeController(final Context context) {
        return new FreetimeMediaController(context);
    }

}
