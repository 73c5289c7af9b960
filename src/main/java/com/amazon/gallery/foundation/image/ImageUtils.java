/*
 * Sizing rules for images and display areas: whether a stored image is large enough for a scale
 * mode, how much longer it is, and what size it takes once scaled. scaleDimension builds its
 * result through Dimension from the image size and a ratio.
 */
package com.amazon.gallery.foundation.image;

import com.amazon.gallery.foundation.gfx.ScaleMode;

/**
 * Size arithmetic for images shown in an area.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Whether an image of the given size shows in a width x height area under the scale mode
     * without being enlarged: fitting needs one side at least as long as the area's, filling both.
     */
    public static boolean isMatched(int imageWidth, int imageHeight, int width, int height, ScaleMode scaleMode) {
        switch (scaleMode) {
            case SCALE_TO_FIT:
                // Example: a 1000 x 500 image for an 800 x 800 area fits, since its width
                // suffices, but does not fill.
                return imageWidth >= width || imageHeight >= height;
            case SCALE_TO_FILL:
                return imageWidth >= width && imageHeight >= height;
            default:
                // NO_RESIZE needs an exact size match.
                return imageWidth == width && imageHeight == height;
        }
    }

    /**
     * How much longer the image's long side is than the area's; negative when shorter.
     */
    public static int calculateImageDimensionDelta(int imageWidth, int imageHeight, int width, int height) {
        // Example: 1200 x 800 against 1000 x 600 gives 1200 - 1000 = 200.
        return Math.max(imageWidth, imageHeight) - Math.max(width, height);
    }

    /**
     * The size of the image scaled to fit in or fill the area; NO_RESIZE keeps it.
     */
    public static Dimension scaleDimension(Dimension image, Dimension area, ScaleMode scaleMode) {
        // Double division avoids integer truncation; a zero image side gives an infinite ratio.
        double widthRatio = (double) area.w / image.w;
        double heightRatio = (double) area.h / image.h;
        switch (scaleMode) {
            case SCALE_TO_FIT:
                // The smaller ratio keeps both sides within the area: 2000 x 1000 into 1000 x 1000
                // uses 0.5.
                return new Dimension(image, Math.min(widthRatio, heightRatio));
            case SCALE_TO_FILL:
                // The larger ratio covers the area: the same case uses 1.0.
                return new Dimension(image, Math.max(widthRatio, heightRatio));
            default:
                return new Dimension(image, 1.0);
        }
    }
}
