/*
 * Holds three fixed sets of nine weights, each a 3x3 grid, for convolution filtering: one passes
 * the centre sample through unchanged and two are centre-weighted blurs.
 */
package com.amazon.gallery.framework.gallery.gfx;

public final class ConvolutionKernels {

    public static final float[] NO_KERNEL;
    public static final float[] GAUSSIAN_KERNEL_FOR_9_TAP;
    public static final float[] GAUSSIAN_KERNEL_FOR_4_TAP;

    static {
        NO_KERNEL = new float[] {
                0.0f,  0.0f,  0.0f,
                0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f
        };

        // The weights sum to 1 (4 × 0.09272289 + 4 × 0.11905856 + 0.1528742), so blurring keeps
        // overall brightness.
        GAUSSIAN_KERNEL_FOR_9_TAP = new float[] {
                0.09272289f, 0.11905856f, 0.09272289f,
                0.11905856f, 0.1528742f, 0.11905856f,
                0.09272289f, 0.11905856f, 0.09272289f
        };

        // Nearly flat and also summing to 1, so this set blurs more evenly than the 9-tap one.
        GAUSSIAN_KERNEL_FOR_4_TAP = new float[] {
                0.11053241f, 0.11139933f, 0.11053241f,
                0.11139933f, 0.112273045f, 0.11139933f,
                0.11053241f, 0.11139933f, 0.11053241f
        };
    }
}
