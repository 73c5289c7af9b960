/*
 * Accumulates nested model transforms. A push composes the current top with a new matrix into the
 * next slot; a pop only moves the pointer back.
 */
package com.amazon.gallery.foundation.gfx;

import android.opengl.Matrix;

/**
 * Stack of model matrices. The bottom is the identity; each push multiplies the top by the given
 * matrix, and pop returns to the matrix below.
 */
public class ModelMatrixStack {
    private static final int MAX_DEPTH = 16;

    /**
     * Slots are preallocated, so at most 15 pushes may be outstanding: stackPtr + 1 must stay
     * below MAX_DEPTH.
     */
    public final float[][] matrixStack = new float[MAX_DEPTH][16];
    public int stackPtr = 0;

    public ModelMatrixStack() {
        Matrix.setIdentityM(matrixStack[0], 0);
    }

    public final void pushMatrix(float[] matrix) {
        // Top times the new matrix, so the new matrix applies to vertices before the ones already
        // on the stack.
        Matrix.multiplyMM(matrixStack[stackPtr + 1], 0, matrixStack[stackPtr], 0, matrix, 0);
        stackPtr++;
    }

    /**
     * The identity at the bottom is never popped.
     */
    public final void popMatrix() {
        if (stackPtr > 0) {
            stackPtr--;
        }
    }
}
