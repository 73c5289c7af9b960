package com.amazon.gallery.framework.kindle.video;

import android.content.Context;

import com.amazon.gallery.framework.gallery.video.GalleryMediaController;

/**
 * Supplies the media controllers for KindleVideoPlaybackActivity. createController gives the
 * default controller and createFreetimeController the one for freetime mode. Both receive the
 * activity as the Context.
 */
public interface GalleryMediaControllerFactory {

    /**
     * Returns an instance of GalleryMediaController that is used by KindleVideoPlaybackActivity
     * by default.
     *
     * @param activity Activity using the controller (ie: KindleVideoPlaybackActivity)
     * @return GalleryMediaController used by KindleVideoPlaybackActivity
     */
    GalleryMediaController createController(final Context activity);


    /**
     * Returns an instance of GalleryMediaController that is used during freetime mode
     *
     * @param activity Activity using the controller (ie: KindleVideoPlaybackActivity)
     * @return GalleryMediaController used by KindleVideoPlaybackActivity during freetime
     */
    GalleryMediaController createFreetimeController(final Context activity);
}
