/*
 * Nominal bounds of each stored size in pixels; FULL uses Integer.MAX_VALUE on both sides to mean
 * no bound.
 */
package com.amazon.photos.local;

/**
 * The sizes the device holds of a photo: the media store's two thumbnail kinds and the file.
 */
public enum LocalImageSize {
    MICRO(96, 96),
    MINI(512, 384),
    FULL(Integer.MAX_VALUE, Integer.MAX_VALUE);

    public final int width;
    public final int height;

    LocalImageSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
