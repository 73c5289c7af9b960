/*
 * Callers on the GL thread pass a texture id and a rect to draw(gl, id, rect). That call stores
 * the id in the shared instance, sets the vertex rect, and draws one textured triangle strip.
 * Because the texture id and the geometry live in the single instance, each call overwrites the
 * last.
 */
package com.amazon.photos.display.gl;

import android.graphics.RectF;

import com.amazon.photos.model.Metadata;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a whole texture, such as an icon, over a rectangle, blended over what is drawn below.
 * One instance serves every caller on the GL thread.
 */
public class OverlayDrawable extends GLDrawable {

    private static final OverlayDrawable instance = new OverlayDrawable();

    /**
     * Texture coordinates for the four strip vertices, spanning 0 to 1 on both axes so the whole
     * texture is drawn.
     */
    private static final float[] FULL_TEXTURE = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private int textureId;

    private OverlayDrawable() {
        glHelper.setFloatBufferValuesFromFloatArray(texCoordBuffer, FULL_TEXTURE);
    }

    @NonNull
    public static OverlayDrawable getInstance() {
        return instance;
    }

    /**
     * Draws the texture over the rectangle.
     */
    public void draw(@NonNull final GL10 gl, final int textureId, @NonNull final RectF rect) {
        // Kept in the field because draw(GL10) reads it from there.
        this.textureId = textureId;
        setRect(rect, 1f);
        draw(gl);
    }

    @Override
    public void draw(@NonNull final GL10 gl) {
        gl.glEnable(GL10.GL_BLEND);
        // White, so the drawable's alpha is the only colour applied to the texture.
        gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(NUM_FLOATS_PER_TEX_COORD, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(NUM_FLOATS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_VERTICES);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public boolean hasMetadata() {
        // Always false, so StateManager.navigateForward skips this drawable before it would reach
        // getMetadata, which throws.
        return false;
    }

    @Override
    public Metadata getMetadata() {
        throw new IllegalStateException("OverlayDrawable does not have metadata");
    }
}
