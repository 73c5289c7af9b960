package com.amazon.photos.display.gl;

import android.graphics.RectF;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A class with helper methods for common OpenGL operations and util classes for common OpenGL data structures.
 */
@ParametersAreNonnullByDefault
public class GLHelper {
    private static final GLHelper instance = new GLHelper();

    private GLHelper() {
        // no instantiation
    }

    /**
     * @return The singleton instance.
     */
    @NonNull
    public static GLHelper getInstance() {
        return instance;
    }

    /**
     * Rounds a number up to the next power of 2.
     * @param v a number.
     * @return the smallest power of 2 that is not less than v.
     */
    public int roundPower2(int v) {
        // Decrementing first keeps exact powers unchanged: 8 gives 8, 9 gives 16. 0 gives 0, and
        // inputs above 2^30 overflow to Integer.MIN_VALUE.
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        return v + 1;
    }

    /**
     * Returns the "ceiling of log_2". So log2(8) == 3, log2(7) == 3 and log2(9) == 4. v should be
     * greater than 0.
     */
    public static int log2(final int v) {
        // v = 8: numberOfLeadingZeros(7) = 29, giving 3. v = 1 gives 0, and v = 0 gives 32.
        return 32 - Integer.numberOfLeadingZeros(v - 1);
    }

    /**
     * Forces a float value into a requested range, up to and including the range boundaries.
     *
     * @param value Value to be clipped.
     * @param low Inclusive lower range bound.
     * @param high Inclusive higher range bound.
     * @return The clipped value.
     */
    public float clipToRange(final float value, final float low, final float high) {
        float retValue = value;
        // If low > high, the result is high.
        if (retValue < low) {
            retValue = low;
        }
        if (retValue > high) {
            retValue = high;
        }
        return retValue;
    }

    /**
     * Scales and centers a RectF such that it fills the given area entirely.
     *
     * @param width of the area
     * @param height of the area
     * @param toFill The rectangle that will be scaled and positioned.
     * @return A RectF which is scaled to fill the area entirely, and is centered.
     */
    @NonNull
    public RectF scaleToFill(final float width, final float height, @NonNull final RectF toFill) {
        RectF result = toFill;
        if (!toFill.isEmpty()) {
            // compute scale ratio to make inner rect fill the bounding box
            final float wRatio = width / toFill.width();
            final float hRatio = height / toFill.height();

            // compute resultant size
            float rWidth = toFill.width() * wRatio;
            float rHeight = toFill.height() * wRatio;
            if (hRatio > wRatio) {
                rWidth = toFill.width() * hRatio;
                rHeight = toFill.height() * hRatio;
            }

            // center on bounding box
            result = new RectF();
            // Positioned from (0,0) of the area; toFill's own offset is not kept.
            result.left = (width - rWidth) / 2f;
            result.top = (height - rHeight) / 2f;
            result.right = result.left + rWidth;
            result.bottom = result.top + rHeight;
        }
        return result;
    }


    /**
     * Scales and centers a rectangle of the given size such that it fits within the outer rectangle completely.
     *
     * @param right width of the rectangle to fit
     * @param bottom height of the rectangle to fit
     * @param outer the bounding rectangle
     * @param contained whether upscaling beyond the original size is prevented
     * @return the fitted and centered rectangle, or outer if it is empty
     */
    @NonNull
    public RectF scaleToFit(final float right, final float bottom, @NonNull final RectF outer, final boolean contained) {
        // An empty outer is returned as the same instance, not a copy.
        RectF result = outer;
        if (!outer.isEmpty()) {
            // compute scale ratio to fit inner rect into bounding box
            final float wRatio = outer.width() / right;
            final float hRatio = outer.height() / bottom;

            // compute resultant size
            float ratio = wRatio;
            // Sizes are truncated to whole pixels. E.g. 400x300 in a 200x200 outer takes ratio
            // 0.5, giving 200x150 at top offset 25.
            int rWidth = (int)(right * ratio);
            int rHeight = (int)(bottom * ratio);
            if (rWidth > outer.width() || rHeight > outer.height()) {
                ratio = hRatio;
            }
            if (contained) {
                // Caps the ratio at 1 so smaller images are centred at their own size rather than
                // enlarged.
                ratio = Math.min(ratio, 1f);
            }

            rWidth = (int)(right * ratio);
            rHeight = (int)(bottom * ratio);

            // center on bounding box
            result = new RectF();
            // Offset by outer.left and outer.top, unlike scaleToFill.
            result.left = outer.left + (outer.width() - rWidth) / 2f;
            result.top = outer.top + (outer.height() - rHeight) / 2f;
            result.right = result.left + rWidth;
            result.bottom = result.top + rHeight;
        }
        return result;
    }

    /**
     * Make a float buffer from the given number of floats.
     *
     * @param size The length of the buffer.
     * @return A direct allocated float buffer of the requested size.
     */
    @NonNull
    protected FloatBuffer createFloatBuffer(final int size) {
        // Float.SIZE / Byte.SIZE is 4 bytes per float. Native order is needed because GL reads the
        // raw memory.
        ByteBuffer tempBuffer = ByteBuffer.allocateDirect(size * Float.SIZE / Byte.SIZE);
        tempBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer retVal = tempBuffer.asFloatBuffer();
        retVal.position(0);
        return retVal;
    }

    /**
     * Sets the vertex array up as though it were drawing the corners of the rect.
     *
     * @param vertices array to fill
     * @param rect region to draw in
     * @param zIndex position in Z to place the object
     */
    protected void setVerticesArrayFromRectF(final float vertices[], @NonNull final RectF rect, final float zIndex) {
        // Order is bottom-left, bottom-right, top-left, top-right, the sequence a four-vertex
        // strip needs for a quad; computeTexCoords writes texture coordinates in the same order.
        vertices[0] = rect.left;
        vertices[1] = rect.bottom;
        vertices[2] = zIndex;
        vertices[3] = rect.right;
        vertices[4] = rect.bottom;
        vertices[5] = zIndex;
        vertices[6] = rect.left;
        vertices[7] = rect.top;
        vertices[8] = zIndex;
        vertices[9] = rect.right;
        vertices[10] = rect.top;
        vertices[11] = zIndex;
    }

    /**
     * Sets the float buffer to the contents of the float array, and turns it on.
     *
     * @param buff Destination buffer.
     * @param values Input values.
     */
    protected void setFloatBufferValuesFromFloatArray(final FloatBuffer buff, final float values[]) {
        // Afterwards position is 0 and limit is values.length; a longer array throws
        // BufferOverflowException.
        buff.clear();
        buff.put(values);
        buff.flip();
    }

    /**
     * Computes the texture coordinate for rendering a texture onto the specified target area.
     *
     * Texture coordinates are normalized from image coordinates, so that upper-left is (0,0) and lower-right is (1,1).
     *
     * @param outTexCoords Array to receive the computed texture coordinate. The length must be 4x2.
     * @param rect The coordinate of the specified target area.
     * @param textureWidth The width of the texture.
     * @param textureHeight The height of the texture.
     * @throws RuntimeException if rect is empty.
     */
    public void computeTexCoords(final float outTexCoords[], @NonNull final RectF rect, final float textureWidth, final float textureHeight) {
        float u, v;
        if (!rect.isEmpty()) {
            // this texture has been padded to power of 2, so we need to scale the
            // coordinates *back* again
            int srcWidth = (int)textureWidth;
            int srcHeight = (int)textureHeight;
            int destWidth = roundPower2(srcWidth);
            int destHeight = roundPower2(srcHeight);

            float ratio;
            // compute scale ratio to fit inner rect into bounding box
            final float wRatio = (float)srcWidth / rect.width();
            final float hRatio = (float)srcHeight / rect.height();
            // compute mask size, for fitInside
            ratio = wRatio;
            float rWidth = rect.width() * ratio;
            float rHeight = rect.height() * ratio;
            // Width-based sizing overflowed the image, so height decides and the crop keeps the
            // rect's aspect ratio.
            if (rWidth > srcWidth || rHeight > srcHeight) {
                rWidth = rect.width() * hRatio;
                rHeight = rect.height() * hRatio;
            }

            u = ((float)srcWidth - rWidth) / 2f / (float)destWidth;
            v = ((float)srcHeight - rHeight) / 2f / (float)destHeight;

            float u2 = u + rWidth / (float)destWidth;
            float v2 = v + rHeight / (float)destHeight;

            outTexCoords[0] = u;
            // v2 goes with the bottom vertices, matching setVerticesArrayFromRectF.
            outTexCoords[1] = v2;
            outTexCoords[2] = u2;
            outTexCoords[3] = v2;
            outTexCoords[4] = u;
            outTexCoords[5] = v;
            outTexCoords[6] = u2;
            outTexCoords[7] = v;
        } else {
            throw new RuntimeException("Empty rect");
        }
    }

    public static final RectF centerRectInRect(final RectF frame, final int width, final int height) {
        float cx = frame.centerX();
        float cy = frame.centerY();
        // Integer halving: an odd width of 5 gives a rect 4 wide.
        return new RectF(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
    }
}
