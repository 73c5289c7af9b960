/*
 * Streaming sizes as width by height in pixels, read through the getters; CURRENT_QUALITY names
 * the one in use.
 */
package com.amazon.gallery.framework.gallery.video.player;

/**
 * The sizes a video can be streamed at. AUTO streams at the size the caller asks for.
 */
public enum VideoQuality {
    /**
     * Width and height are both 0, so AUTO gives no size of its own.
     */
    AUTO(0, 0),
    _360P(640, 360),
    _480P(854, 480),
    _720P(1280, 720);

    /**
     * The quality videos are streamed at.
     */
    public static final VideoQuality CURRENT_QUALITY = AUTO;

    private final int width;
    private final int height;

    VideoQuality(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
