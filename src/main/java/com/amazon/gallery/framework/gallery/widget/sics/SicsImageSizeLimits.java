/*
 * Width and height limits for SICS caches, in two pairs. SicsManager uses the native pair in
 * DirectTexture mode and the bitmap pair otherwise. The constructor is private, so only the three
 * presets exist.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

public final class SicsImageSizeLimits {
    public static final SicsImageSizeLimits DEFAULT = new SicsImageSizeLimits(512, 512, 1024, 1024);
    public static final SicsImageSizeLimits BACKGROUND = new SicsImageSizeLimits(512, 512, 1024, 1024);
    public static final SicsImageSizeLimits LENTICULAR = new SicsImageSizeLimits(2385, 2385, 2385, 2385);
    public int bitmapWidth;
    public int bitmapHeight;
    public int nativeWidth;
    public int nativeHeight;

    /**
     * Values are taken as given with no checks; DEFAULT and BACKGROUND hold the same numbers.
     */
    private SicsImageSizeLimits(int bitmapWidth, int bitmapHeight, int nativeWidth, int nativeHeight) {
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.nativeWidth = nativeWidth;
        this.nativeHeight = nativeHeight;
    }
}
