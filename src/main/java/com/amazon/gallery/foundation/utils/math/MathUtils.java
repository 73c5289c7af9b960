package com.amazon.gallery.foundation.utils.math;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Collection of helper functions for math operations.
 */
public class MathUtils {
    private static final String TAG = MathUtils.class.getName();

    public static boolean floatEquals(float a, float b, float epsilon) {
        return Math.abs(a - b) < epsilon;
    }

    /**
     * @param v - some number to round to a power of two.
     * @return If v is a power of two, then the function returns v. Else it
     *         returns the power of two that v should be rounded up to.
     */
    public static int roundPower2(int v) {
        // Decrementing first keeps exact powers unchanged: 8 becomes 7 (0b111), the shifts fill
        // every lower bit, and the increment gives 8 again. An input of 5 gives 8. 0 returns 0,
        // and inputs above 2^30 overflow to Integer.MIN_VALUE.
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v++;
        return v;
    }

    /**
     * Sets a new RectF bounds to precisely fit a bitmap's width and height to a
     * container by scaling based on the minimum ratio of bitmap to container.
     * Centers the bounds on the container.
     *
     * @param cWidth The bitmap's width as a float.
     * @param cHeight The bitmap's height as a float.
     * @param container RectF that stores proper bounds of bitmap.
     * @return Proper bounds, or the container itself if it is empty.
     */
    public static RectF scaleToFit(float cWidth, float cHeight, RectF container) {
        if (!container.isEmpty()) {
            float ratio;
            float width = container.width();
            float height = container.height();

            // Fit to the width first. If the truncated height then exceeds the container, fit to
            // the height instead. For example, 200x100 into 100x100 gives ratio 0.5 and a 100x50
            // result.
            ratio = width / cWidth;
            if ((int) (ratio * cWidth) > width
                    || (int) (ratio * cHeight) > height) {
                ratio = height / cHeight;
            }

            // Truncating to int can shrink a side by under one unit. Each side is kept at least 1.
            int realWidth = Math.max((int) (ratio * cWidth), 1);
            int realHeight = Math.max((int) (ratio * cHeight), 1);

            RectF bounds = new RectF();
            // Half the leftover space centers the bounds, then the container origin is added.
            bounds.left = ((width - realWidth) / 2.0f) + container.left;
            bounds.top = ((height - realHeight) / 2.0f) + container.top;
            bounds.right = bounds.left + realWidth;
            bounds.bottom = bounds.top + realHeight;
            return bounds;
        }

        // An empty container comes back as the same object, not a new rectangle.
        return container;
    }

    /**
     * This method checks if an integer is a power of two.
     *
     * @param i - the integer to check.
     * @return whether or not the integer is a power of two.
     */
    public static boolean isPowerOfTwo(int i) {
        // The i > 0 test excludes 0, which passes the bit test, and negatives such as
        // Integer.MIN_VALUE.
        return ((i - 1) & i) == 0 & i > 0;
    }

    /**
     * Compute scaled rectangle
     * 
     * @param rectF input rectangle
     * @param pivot position fixed point in the zoom operation (in the
     *            coordinate system of the given rectF)
     * @param scale scale factor
     * @param minWidth width below which downscaling is ignored
     * @param minHeight height below which downscaling is ignored
     * @param maxWidth width above which upscaling is ignored
     * @param maxHeight height above which upscaling is ignored
     * @return the given rectangle, scaled in place if scaling was allowed
     */
    public static RectF getScaledRect(final RectF rectF,
            final PointF pivot, final float scale,
            final float minWidth, final float minHeight,
            final float maxWidth, final float maxHeight) {
        // Scaling is skipped only when both sides are already below the minimum while shrinking,
        // or both are above the maximum while growing. Otherwise the rectangle is changed in
        // place.
        if (scale < 1
                && rectF.width() < minWidth && rectF.height() < minHeight) {
            // Downscaling ignored
        } else if (1 < scale
                && maxWidth < rectF.width()
                && maxHeight < rectF.height()) {
            // Upscaling ignored
        } else {
            // Scale the rectangle around the pivot point
            rectF.left -= pivot.x;
            rectF.top -= pivot.y;
            rectF.right -= pivot.x;
            rectF.bottom -= pivot.y;
            // Shifting so the pivot is the origin, scaling, then shifting back keeps the pivot
            // fixed. For example, left 10 with pivot 20 and scale 2 becomes 0.
            rectF.left *= scale;
            rectF.right *= scale;
            rectF.top *= scale;
            rectF.bottom *= scale;
            rectF.left += pivot.x;
            rectF.top += pivot.y;
            rectF.right += pivot.x;
            rectF.bottom += pivot.y;
        }
        return rectF;
    }

    /**
     * Wrapper to encapsulate some default min / max values.
     * 
     * @param rectF input rectangle
     * @param pivot position fixed point in the zoom operation
     * @return the given rectangle, scaled in place
     */
    public static RectF getScaledRect(final RectF rectF,
            final PointF pivot) {

        // With a scale of 1.8, only the upscale limit applies, and only infinite sizes exceed
        // Float.MAX_VALUE. So the rectangle is scaled by 1.8 about the pivot.
        final float minWidth = Float.MIN_VALUE;
        final float minHeight = Float.MIN_VALUE;
        final float maxWidth = Float.MAX_VALUE;
        final float maxHeight = Float.MAX_VALUE;
        final float mMaxUpscale = 1.8f;

        return MathUtils.getScaledRect(rectF, pivot, mMaxUpscale, minWidth,
                minHeight, maxWidth, maxHeight);
    }
}
