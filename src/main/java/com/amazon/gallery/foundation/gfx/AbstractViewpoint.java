/*
 * Holds a camera's state and turns it into one view-projection matrix for drawing. Callers set the
 * position, look-at point, surface size and world translation. They then call updateProjMatrix
 * when the projection must change, or updateViewMatrix when only the camera or the translation
 * moved. Both calls leave viewProjMatrix as projection times view. The subclass's buildProjMatrix
 * reads width and height, so setDimensions must come before updateProjMatrix.
 */
package com.amazon.gallery.foundation.gfx;

import android.opengl.Matrix;

/**
 * A camera: its position, the point it looks at, the surface size and a translation of the world,
 * combined into the view-projection matrix. Subclasses supply the projection.
 */
public abstract class AbstractViewpoint {
    /**
     * Distance from the camera to the plane z = 0, on which drawables lie.
     */
    protected static final float EYE_DISTANCE = 100.0f;

    /**
     * Camera position as x, y and z.
     */
    protected final float[] pos = new float[3];
    protected final float[] lookAtPos = new float[3];
    protected final float[] viewMatrix = new float[16];
    protected final float[] projMatrix = new float[16];
    /**
     * Projection times view; recomputed whenever either part is rebuilt, and handed out by
     * reference.
     */
    protected final float[] viewProjMatrix = new float[16];
    protected int width;
    protected int height;
    protected float worldTranslationX;
    protected float worldTranslationY;

    /**
     * Identity matrices let getViewProjMatrix return a usable value before the first update.
     */
    protected AbstractViewpoint() {
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projMatrix, 0);
        Matrix.setIdentityM(viewProjMatrix, 0);
    }

    /**
     * Places the camera on the z axis, EYE_DISTANCE in front of the drawables.
     */
    public final void setPos() {
        pos[0] = 0;
        pos[1] = 0;
        pos[2] = EYE_DISTANCE;
    }

    /**
     * Points the camera at the origin.
     */
    public final void setLookAtPos() {
        lookAtPos[0] = 0;
        lookAtPos[1] = 0;
        lookAtPos[2] = 0;
    }

    /**
     * Rebuilds the view matrix from the position, the look-at point and the world translation.
     */
    public final void updateViewMatrix() {
        // The up vector (0, 1, 0) keeps the world's y axis pointing up on screen.
        Matrix.setLookAtM(viewMatrix, 0, pos[0], pos[1], pos[2], lookAtPos[0], lookAtPos[1], lookAtPos[2],
                0.0f, 1.0f, 0.0f);
        // Applied after the look-at matrix is built, so vertices are shifted in world units before
        // the camera transform reaches them.
        Matrix.translateM(viewMatrix, 0, worldTranslationX, worldTranslationY, 0.0f);
        // Projection is on the left, so a vertex is transformed by the view first and projected
        // second.
        Matrix.multiplyMM(viewProjMatrix, 0, projMatrix, 0, viewMatrix, 0);
    }

    public final void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Moves the world; for example (-width / 2, height / 2) puts the world origin in the top left
     * corner of the surface. Takes effect at the next updateProjMatrix or updateViewMatrix.
     */
    public final void setWorldTranslation(float x, float y) {
        worldTranslationX = x;
        worldTranslationY = y;
    }

    /**
     * Rebuilds the projection for the current size, then the view-projection matrix.
     */
    public final void updateProjMatrix() {
        buildProjMatrix(projMatrix);
        updateViewMatrix();
    }

    protected abstract void buildProjMatrix(float[] projMatrix);

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Returns the live array, not a copy, so its contents change at the next update.
     */
    public final float[] getViewProjMatrix() {
        return viewProjMatrix;
    }
}
