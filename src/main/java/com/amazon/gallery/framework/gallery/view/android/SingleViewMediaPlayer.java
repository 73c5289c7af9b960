package com.amazon.gallery.framework.gallery.view.android;

import android.view.ViewGroup;

import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * Plays a media item that a still image does not show, such as an animated GIF or a lenticular
 * photo, over the single view.
 */
public interface SingleViewMediaPlayer {
    /**
     * Adds the player's view to the container and starts playing the item.
     */
    void play(MediaItem mediaItem, ViewGroup container);

    /**
     * Stops playing and takes the player's view out of its container.
     */
    void stop();
}
