/*
 * Perspective projection for AbstractViewpoint, built from the surface size.
 */
package com.amazon.gallery.foundation.gfx;

import android.opengl.Matrix;

/**
 * A perspective camera whose frustum shows exactly width x height units of the plane z = 0, so one
 * unit there is one pixel.
 */
public class FrustrumViewpoint extends AbstractViewpoint {
    private static final float NEAR = 1.0f;
    /**
     * The far plane sits at twice the eye distance, so the drawing plane z = 0 lies midway.
     */
    private static final float FAR = 2.0f * EYE_DISTANCE;

    @Override
    protected final void buildProjMatrix(float[] projMatrix) {
        // By similar triangles, the half-width at z = 0 scaled by NEAR / EYE_DISTANCE gives the
        // half-width at the near plane; a width of 1000 gives 500 * 1 / 100 = 5.
        float halfWidth = width / 2.0f * NEAR / EYE_DISTANCE;
        float halfHeight = height / 2.0f * NEAR / EYE_DISTANCE;
        Matrix.frustumM(projMatrix, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, NEAR, FAR);
    }
}
