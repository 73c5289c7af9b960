package com.amazon.photos.display.gl;

import android.graphics.RectF;

import com.amazon.photos.model.Metadata;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An object that can be drawn using OpenGL.
 */
public abstract class GLDrawable {

    /**
     * How many floats are needed to describe one vertex.
     */
    protected static final int NUM_FLOATS_PER_VERTEX = 3;

    /**
     * How many floats are needed to describe one texture coordinate.
     */
    protected static final int NUM_FLOATS_PER_TEX_COORD = 2;

    /**
     * The current view rectangle.
     */
    protected final RectF rect = new RectF();

    /**
     * One quad drawn as a four-vertex triangle strip, so vertices holds 4 x 3 = 12 floats and
     * texCoords 4 x 2 = 8.
     */
    protected static final int NUM_VERTICES = 4;

    protected final GLHelper glHelper = GLHelper.getInstance();

    /**
     * Sized to match vertices (12 floats); highlight skips the draw call when this is null.
     */
    @CheckForNull
    protected FloatBuffer vertexBuffer = GLHelper.getInstance().createFloatBuffer(NUM_VERTICES * NUM_FLOATS_PER_VERTEX);

    /**
     * 4 x 2 = 8 floats, the same length as texCoords, so the whole array fits.
     */
    protected FloatBuffer texCoordBuffer = GLHelper.getInstance().createFloatBuffer(NUM_VERTICES * NUM_FLOATS_PER_TEX_COORD);

    /**
     * Held while rect, vertices and vertexBuffer are rewritten together, so another holder of the
     * lock never sees them out of step; subclasses also hold it around texture uploads.
     */
    protected Object geometryBufferLock = new Object();

    protected float alpha = 1.0f;

    protected boolean focused = false;

    protected float vertices[] = new float[NUM_VERTICES * NUM_FLOATS_PER_VERTEX];

    protected float texCoords[] = new float[NUM_VERTICES * NUM_FLOATS_PER_TEX_COORD];

    /**
     * Get the target drawing rectangle.
     * @return The rectangle that we want to cover the area of.
     */
    public RectF getRect() {
        return rect;
    }

    /**
     * Sets the current view rectangle, with a z-Index of 0.
     *
     * @param rectf View rectangle.
     */
    public void setRect(@NonNull final RectF rectf) {
        // Same as setRect(rectf, 0f).
        synchronized (geometryBufferLock) {
            rect.set(rectf);
            // The array must be filled before it is copied into the buffer that GL reads.
            glHelper.setVerticesArrayFromRectF(vertices, rectf, 0.0f);
            glHelper.setFloatBufferValuesFromFloatArray(vertexBuffer, vertices);
        }
    }

    /**
     * Sets the current view rectangle.
     *
     * @param rectf View rectangle.
     * @param zIndex z coordinate given to the vertices.
     */
    public void setRect(@NonNull final RectF rectf, final float zIndex) {
        synchronized (geometryBufferLock) {
            rect.set(rectf);
            glHelper.setVerticesArrayFromRectF(vertices, rectf, zIndex);
            glHelper.setFloatBufferValuesFromFloatArray(vertexBuffer, vertices);
        }
    }

    /**
     * Draw this object.
     *
     * @param gl OpenGL object.
     */
    public abstract void draw(final GL10 gl);

    /**
     * Destroy this object and remove its allocated textures from the cache.
     */
    public void onDestroy() {
    }

    /**
     * Sets opacity of drawn graphic. Default alpha is 1.0 (opaque).
     * @param alpha value between 0.0 (invisible) and 1.0 (opaque).
     */
    public void setAlpha(final float alpha) {
        // Not clamped; callers are expected to pass 0.0 to 1.0.
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Called frequently to allow the object to do any last-minute OpenGL
     * accesses, such as preloading textures, that are OK to do during a
     * drawing traversal.
     *
     * @param gl OpenGL object.
     */
    public void preDraw(final GL10 gl) {
    }

    /**
     * Will update every frame if true.
     */
    public boolean needsRender() {
        return false;
    }

    /**
     * True if this object is an owner of metadata. False otherwise.
     */
    public boolean hasMetadata() {
        return true;
    }

    /**
     * @return the object's Metadata.
     */
    public abstract Metadata getMetadata();

    /**
     * {@link GLDrawable} implementations that have texture content loaders, should override and have this method return the expected
     * number of textures that need to be loaded before the {@link GLDrawable} is considered to be 'complete'.
     * @return the total number of textures this GL item expects to have, <strong>regardless of any current loaded-ness</strong>.
     */
    public int getTotalTextureCount() {
        // With the default loaded count of 0, a subclass that overrides neither method is never
        // reported as loaded.
        return 1;
    }

    /**
     * Certain {@link GLDrawable} implementations that have textures, should override this method to return the number textures that
     * have loaded so far. This is intended to be used by 'container' {@link GLDrawable}s that wish to compare this number to
     * {@link #getTotalTextureCount()} to determine if all textures have been loaded or not.
     * @return the number of textures that have been completely loaded.
     */
    public int getLoadedTextureCount() {
        return 0;
    }

    /**
     * {@link GLDrawable} may override and use information about their loadedness to determine whether the instance should be 'completely'
     * loaded or not. A 'completely' loaded instance is one in which all data needed to display the object is available. This may mean
     * metadata, content (textures), etc.
     *
     * @return whether this object has all the contents needed to be considered fully loaded.
     */
    public boolean isTextureLoaded() {
        // A total of 0 counts as loaded at once.
        return getLoadedTextureCount() >= getTotalTextureCount();
    }

    public void setFocusedHighlight(final boolean focused) {
        this.focused = focused;
    }

    public boolean getFocusedHighlight() {
        return focused;
    }

    /**
     * Extends the "focus" indicator by drawing a colored overlay over this object's area.
     *
     * @param gl OpenGL object.
     */
    protected void highlight(@NonNull final GL10 gl, final float red, final float green, final float blue, final float alpha, final FloatBuffer textureCoordBuffer) {
        // get some presets out of the way ...
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        // Texture 0 is bound just above so the overlay is a plain colour, and blending lets its
        // alpha mix with what is already drawn.
        gl.glEnable(GL10.GL_BLEND);

        // blended drawing for the highlight
        gl.glColor4f(red, green, blue, alpha);

        // point the gl pipeline to the parts of this Image we want to draw ...
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(NUM_FLOATS_PER_TEX_COORD, GL10.GL_FLOAT, 0 /* densely packed */, textureCoordBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // When vertexBuffer is null nothing is drawn, but the client states below are still
        // disabled.
        if (vertexBuffer != null) {
            gl.glVertexPointer(NUM_FLOATS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);
            // generate triangles for OpenGL from the given (triangle-strip) vertices
            // note that parameter 3 is the total vertexBuffer length / vertex size)
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_VERTICES);
        }
        // done with the state changes ...
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // GL_BLEND and the colour are left as set here, so a following draw has to reset them, as
        // GLImageResource.draw does.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
}
