/*
 * Builds a unit square centred on the origin, drawn as a four-vertex triangle strip with white
 * vertex colours and texture coordinates from 0 to 1. Callers can resize it and rotate or flip its
 * texture mapping. Each mutator edits the instance copy of the positions or texture coordinates,
 * then re-uploads that whole array through the inherited init methods, so the buffers match the
 * instance arrays after each change. Width and height are read back from the scaled positions.
 */
package com.amazon.gallery.foundation.gfx;

import android.opengl.GLES20;

import com.amazon.gallery.foundation.utils.DebugAssert;

public final class QuadMesh extends Mesh {
    /**
     * Vertex order is top-left, bottom-left, top-right, bottom-right, which the strip turns into
     * two triangles; setDimensions always scales from these base positions, so sizes do not
     * compound.
     */
    private static final float[] VERTICES = {
        -0.5f, 0.5f, 0,

        -0.5f, -0.5f, 0,

        0.5f, 0.5f, 0,

        0.5f, -0.5f, 0,
    };

    private static final short[] INDICES = new short[] {0, 1, 2, 3};
    private static final float[] VERTEX_COLORS = new float[] {
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f
    };

    /**
     * One (s, t) pair per vertex in the same order: top-left (0,0), bottom-left (0,1), top-right
     * (1,0), bottom-right (1,1).
     */
    private static final float[] TEX_COORDS = new float[] {
        0, 0, 0, 1, 1, 0, 1, 1
    };

    private final float[] vertices;
    private final float[] texCoords;

    public QuadMesh() {
        super();
        vertices = new float[] {
            -0.5f, 0.5f, 0,

            -0.5f, -0.5f, 0,

            0.5f, 0.5f, 0,

            0.5f, -0.5f, 0
        };
        texCoords = new float[] {0, 0, 0, 1, 1, 0, 1, 1};
        setDrawMode(GLES20.GL_TRIANGLE_STRIP);
        initVertexBuffer(VERTICES);
        initIndexBuffer(INDICES);
        initColorBuffer(VERTEX_COLORS);
        initTextureCoordBuffer(TEX_COORDS);
    }

    /**
     * Width becomes scaleX and height scaleY; for example setDimensions(200, 100) puts the corners
     * at x = ±100 and y = ±50.
     */
    public final void setDimensions(float scaleX, float scaleY) {
        for (int i = 0; i < 4; i++) {
            vertices[i * 3 + 0] = VERTICES[i * 3 + 0] * scaleX;
            vertices[i * 3 + 1] = VERTICES[i * 3 + 1] * scaleY;
            vertices[i * 3 + 2] = 0;
        }
        initVertexBuffer(vertices);
    }

    /**
     * Swaps each top vertex's pair with that of the bottom vertex below it, so t values 0 and 1
     * trade places; a second call restores the mapping.
     */
    public final void flipTexVertical() {
        float t;
        t = texCoords[0];
        texCoords[0] = texCoords[2];
        texCoords[2] = t;
        t = texCoords[1];
        texCoords[1] = texCoords[3];
        texCoords[3] = t;
        t = texCoords[4];
        texCoords[4] = texCoords[6];
        texCoords[6] = t;
        t = texCoords[5];
        texCoords[5] = texCoords[7];
        texCoords[7] = t;
        initTextureCoordBuffer(texCoords);
    }

    /**
     * Modify the texture coords to the desired orientation.
     *
     * @param degree Clockwise rotation in degree
     */
    public final void changeOrientation(int degree) {
        // The first vertex's pair is saved because each case overwrites it before moving its old
        // value; rotations act on the current coordinates, so two 90 calls equal one 180.
        float temp0 = texCoords[0];
        float temp1 = texCoords[1];
        switch (degree) {
            case 0:
                return;
            // Each corner takes its neighbour's pair: top-left gets top-right's (1,0), top-right
            // gets bottom-right's (1,1), bottom-right gets bottom-left's (0,1), bottom-left gets
            // the old top-left (0,0).
            case 90:
                texCoords[0] = texCoords[4];
                texCoords[4] = texCoords[6];
                texCoords[6] = texCoords[2];
                texCoords[2] = temp0;
                texCoords[1] = texCoords[5];
                texCoords[5] = texCoords[7];
                texCoords[7] = texCoords[3];
                texCoords[3] = temp1;
                break;
            // Swaps diagonally opposite corners, top-left with bottom-right and top-right with
            // bottom-left, reusing the temporaries for the second swap.
            case 180:
                texCoords[0] = texCoords[6];
                texCoords[6] = temp0;
                temp0 = texCoords[4];
                texCoords[4] = texCoords[2];
                texCoords[2] = temp0;
                texCoords[1] = texCoords[7];
                texCoords[7] = temp1;
                temp1 = texCoords[5];
                texCoords[5] = texCoords[3];
                texCoords[3] = temp1;
                break;
            // The 90 cycle run the other way: top-left takes bottom-left's pair, bottom-left takes
            // bottom-right's, bottom-right takes top-right's, top-right takes the old top-left.
            case 270:
                texCoords[0] = texCoords[2];
                texCoords[2] = texCoords[6];
                texCoords[6] = texCoords[4];
                texCoords[4] = temp0;
                texCoords[1] = texCoords[3];
                texCoords[3] = texCoords[7];
                texCoords[7] = texCoords[5];
                texCoords[5] = temp1;
                break;
            default:
                DebugAssert.assertMsg("Orientation change for " + degree + " is not supported.");
                break;
        }
        initTextureCoordBuffer(texCoords);
    }

    public final float getWidth() {
        // Top-right x minus top-left x, equal to the last scaleX, or 1 before any resize.
        return vertices[6] - vertices[0];
    }

    public final float getHeight() {
        // Top-right y minus bottom-right y, equal to the last scaleY.
        return vertices[7] - vertices[10];
    }

    public final float[] getTexCoords() {
        // Returns the instance array itself, not a copy.
        return texCoords;
    }
}
