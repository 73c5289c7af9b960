/*
 * Draws a marker made of two right-pointing triangles that share a base: a large edge triangle and
 * a smaller background triangle. Geometry, colors and texture coordinates live in static arrays
 * that each constructor hands to its mesh. setDimensions must therefore run before the first
 * constructor. colorizeBackground recolors one instance's color buffer.
 */
package com.amazon.gallery.framework.gallery;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.Mesh;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.gallery.gfx.Tex2dPokerMaterial;

import java.nio.FloatBuffer;

public final class PokerDrawable extends AbstractDrawable {
    protected static float POKER_LARGE_WIDTH;
    /**
     * Holds six RGBA vertices in vertex order. Entries 0-11 color the large triangle (edge) and
     * entries 12-23 the small one (background).
     */
    private static final float[] POKER_COLOR;
    private static float[] POKER_VERTS;
    private static float POKER_SMALL_WIDTH;
    private static float POKER_LARGE_HEIGHT;
    private static float POKER_SMALL_HEIGHT;
    private static final float[] POKER_TEXT_COORD;

    public static void setEdgeColor(float[] color) {
        // Cycles through color, so a 4-element RGBA value repeats for each of the three edge
        // vertices.
        for (int i = 0; i < 12; ++i) {
            POKER_COLOR[i] = color[i % color.length];
        }
    }

    static {
        POKER_COLOR = new float[]{
                0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f, // edge
                0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f // background
        };

        // Each triangle maps its base ends to (0,0) and (0,1) and its tip to (1,0.5).
        POKER_TEXT_COORD = new float[]{
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 0.5f,
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 0.5f,
        };
    }

    public PokerDrawable() {

        mesh = new Mesh();
        mesh.setDrawMode(4); // GL_TRIANGLES
        // POKER_VERTS stays null until setDimensions has run.
        mesh.initVertexBuffer(POKER_VERTS);
        mesh.initColorBuffer(POKER_COLOR);
        mesh.initTextureCoordBuffer(POKER_TEXT_COORD);
        material = new Tex2dPokerMaterial();
    }

    @Override
    public final void getRect(RectF rectangle) {
        DebugAssert.assertTrue(false, "unsupported");
    }

    public final void colorizeBackground(float[] color) {
        FloatBuffer colorBuffer = mesh.getColorBuffer();
        // Touches only the background half of this instance's buffer. Since 12 is a multiple of 4,
        // i % 4 gives 0..3 in order for an RGBA color.
        for (int i = 12; i < 24; ++i) {
            colorBuffer.put(i, color[i % color.length]);
        }
    }

    public final void translate(float x, float y) {
        pos[0] += x;
        pos[1] += y;
    }

    /**
     * Both triangles have their base on x = 0.5, centered at y = -0.25, with half-height h and the
     * tip at x = 0.5 + 2h and z always 0. For a largeHeight of 0.1, the large triangle is
     * (0.5,-0.35), (0.5,-0.15), (0.7,-0.25).
     */
    public static void setDimensions(float smallHeight, float largeHeight) {
        POKER_SMALL_HEIGHT = smallHeight;
        POKER_LARGE_HEIGHT = largeHeight;
        POKER_SMALL_WIDTH = POKER_SMALL_HEIGHT * 2.0f;
        POKER_LARGE_WIDTH = POKER_LARGE_HEIGHT * 2.0f;

        POKER_VERTS = new float[18];

        // large triangle
        POKER_VERTS[0] = 0.5f;
        POKER_VERTS[1] = -0.25f - POKER_LARGE_HEIGHT;
        POKER_VERTS[2] = 0.0f;

        POKER_VERTS[3] = 0.5f;
        POKER_VERTS[4] = -0.25f + POKER_LARGE_HEIGHT;
        POKER_VERTS[5] = 0.0f;

        POKER_VERTS[6] = 0.5f + POKER_LARGE_WIDTH;
        POKER_VERTS[7] = -0.25f;
        POKER_VERTS[8] = 0.0f;

        // small triangle
        POKER_VERTS[9] = 0.5f;
        POKER_VERTS[10] = -0.25f - POKER_SMALL_HEIGHT;
        POKER_VERTS[11] = 0.0f;

        POKER_VERTS[12] = 0.5f;
        POKER_VERTS[13] = -0.25f + POKER_SMALL_HEIGHT;
        POKER_VERTS[14] = 0.0f;

        POKER_VERTS[15] = 0.5f + POKER_SMALL_WIDTH;
        POKER_VERTS[16] = -0.25f;
        POKER_VERTS[17] = 0.0f;
    }

    public final void setVisibility(boolean visible) {
        this.visible = visible;
    }
}
