/*
 * Builds constant colour arrays for debug tinting. Each constant comes from quad, which repeats
 * one RGBA value into a 16-float array, one entry per vertex. The SOLID_ constants carry alpha 1
 * and the HALF_ ones alpha 0.5. Channels use the 0 to 1 float range of GL colours, not 0 to 255.
 */
package com.amazon.gallery.foundation.debug;

/**
 * RGBA vertex colours for the four corners of a quad, one solid and one half-transparent variant
 * per colour, used to tint drawables for debugging.
 */
public final class QuadColor {

    /**
     * These arrays are public and mutable and shared by every user, so callers must only read
     * them; writing into one would change that colour everywhere.
     */
    public static final float[] SOLID_WHITE = quad(1.0f, 1.0f, 1.0f, 1.0f);
    public static final float[] SOLID_RED = quad(1.0f, 0.0f, 0.0f, 1.0f);
    public static final float[] SOLID_GREEN = quad(0.0f, 1.0f, 0.0f, 1.0f);
    public static final float[] SOLID_BLUE = quad(0.0f, 0.0f, 1.0f, 1.0f);
    public static final float[] SOLID_CYAN = quad(0.0f, 1.0f, 1.0f, 1.0f);
    public static final float[] SOLID_MAGENTA = quad(1.0f, 0.0f, 1.0f, 1.0f);
    public static final float[] SOLID_ORANGE = quad(1.0f, 0.65f, 0.0f, 1.0f);
    public static final float[] SOLID_CHOCOLATE = quad(0.82f, 0.41f, 0.12f, 1.0f);
    public static final float[] SOLID_OLIVE = quad(0.5f, 0.5f, 0.0f, 1.0f);
    public static final float[] SOLID_PURPLE = quad(0.5f, 0.0f, 0.5f, 1.0f);
    public static final float[] SOLID_AQUA_MARINE = quad(0.5f, 1.0f, 0.83f, 1.0f);

    public static final float[] HALF_RED = quad(1.0f, 0.0f, 0.0f, 0.5f);
    public static final float[] HALF_GREEN = quad(0.0f, 1.0f, 0.0f, 0.5f);
    public static final float[] HALF_BLUE = quad(0.0f, 0.0f, 1.0f, 0.5f);
    public static final float[] HALF_CYAN = quad(0.0f, 1.0f, 1.0f, 0.5f);
    public static final float[] HALF_MAGENTA = quad(1.0f, 0.0f, 1.0f, 0.5f);
    public static final float[] HALF_YELLOW = quad(1.0f, 1.0f, 0.0f, 0.5f);
    public static final float[] HALF_ORANGE = quad(1.0f, 0.65f, 0.0f, 0.5f);
    public static final float[] HALF_CHOCOLATE = quad(0.82f, 0.41f, 0.12f, 0.5f);
    public static final float[] HALF_PURPLE = quad(0.5f, 0.0f, 0.5f, 0.5f);
    public static final float[] HALF_AQUA_MARINE = quad(0.5f, 1.0f, 0.83f, 0.5f);

    private QuadColor() {
    }

    /**
     * The layout is vertex-major: indices 0 to 3 hold the first corner's r, g, b and a, indices 4
     * to 7 the second corner's, and so on.
     */
    private static float[] quad(float r, float g, float b, float a) {
        float[] colors = new float[16];
        // Steps by 4 through 16 floats, so the body runs four times, once per corner.
        for (int i = 0; i < 16; i += 4) {
            colors[i] = r;
            colors[i + 1] = g;
            colors[i + 2] = b;
            colors[i + 3] = a;
        }
        return colors;
    }
}
