/*
 * Holds a mesh's transform, texture transform and material state, and issues the OpenGL ES 2.0
 * calls to draw it. In draw, calcScreenVisibility runs first. The model matrix is then built on
 * top of the renderer's current model matrix and multiplied by the view-projection matrix. Vertex
 * attributes, alpha, texture and material uniforms are bound before glDrawArrays. The position,
 * rotation, scale and texture-transform setters call RenderDecision.needsRender so a new frame is
 * requested. Subclasses supply getRect and may override visibility, texture binding and the
 * onVisible/onHidden hooks.
 */
package com.amazon.gallery.foundation.gfx;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.amazon.gallery.foundation.materials.Tex2dMaterial;

public abstract class AbstractDrawable {

    protected Mesh mesh;
    protected float[] pos = new float[] { 0, 0, 0 };
    /**
     * Angles in degrees about X, Y and Z; they are applied only when enableRotation is set.
     */
    protected float[] rotation = new float[] { 0, 0, 0 };
    protected float[] scale = new float[] { 1, 1, 1 };
    protected float[] textureTranslate = new float[] { 0, 0 };
    protected float textureRotate = 0.0f;
    protected float[] textureScale = new float[] { 1.0f, 1.0f };
    protected volatile float textureBrightness = 1.0f;
    protected float alpha = 1.0f;
    /**
     * The initial -1 is replaced in the constructor by the plain texture name, so a drawable
     * without its own texture still binds that one.
     */
    protected volatile int textureName = -1;
    protected volatile int textureBindingType = GLES20.GL_TEXTURE_2D;
    protected Tex2dMaterial material = new Tex2dMaterial();

    /**
     * Scratch matrices recomputed on every draw; keeping them as fields avoids allocating arrays
     * each frame.
     */
    protected float[] modelMatrix = new float[16];
    protected float[] mvpMatrix = new float[16];
    protected float[] textureMatrix = new float[16];

    protected boolean visible = false; // false means the drawable is not in the view frustum, thus cannot be seen.

    protected boolean enableRotation = false;

    protected boolean isAlphaEnabled = false;

    public AbstractDrawable() {
        this.textureName = GfxUtils.getPlainTextureName();
    }

    /**
     * Composes translate, then optional Z rotation, then scale, so coordinates are scaled first,
     * rotated next and shifted last; e.g. scale 0.5 with translate 0.25 maps coordinate 1 to 0.75.
     */
    protected final void calcTexMatrix() {
        Matrix.setIdentityM(this.textureMatrix, 0);
        Matrix.translateM(this.textureMatrix, 0, this.textureTranslate[0], this.textureTranslate[1], 0.0f);
        // A zero angle would give an identity rotation, so the call is skipped.
        if (this.textureRotate != 0.0f) {
            Matrix.rotateM(textureMatrix, 0, this.textureRotate, 0.0f, 0.0f, 1.0f);
        }

        Matrix.scaleM(this.textureMatrix, 0, this.textureScale[0], this.textureScale[1], 1.0f);
    }

    protected final void calcModelMatrix(final GfxRenderer renderer) {
        // copy the current camera transform to the matrix
        final float[] currentModelMatrix = renderer.getCurrentModelMatrix();
        // Works on a copy so the transforms below leave the renderer's matrix untouched.
        System.arraycopy(currentModelMatrix, 0, this.modelMatrix, 0,
                currentModelMatrix.length);
        // translate
        Matrix.translateM(this.modelMatrix, 0, this.pos[0], this.pos[1], this.pos[2]);
        // rotate
        if (this.enableRotation) {
            // Post-multiplied X, Y, Z, so vertices are scaled, then rotated about Z, Y and X in
            // that order, then translated.
            Matrix.rotateM(this.modelMatrix, 0, this.rotation[0], 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(this.modelMatrix, 0, this.rotation[1], 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(this.modelMatrix, 0, this.rotation[2], 0.0f, 0.0f, 1.0f);
        }
        // scale
        Matrix.scaleM(this.modelMatrix, 0, this.scale[0], this.scale[1], this.scale[2]);
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * The default treats the drawable as always visible; subclasses replace this with a viewport
     * test.
     */
    protected void calcScreenVisibility(final GfxRenderer renderer) {
        this.visible = true;
    }

    /**
     * Calls onHidden only on a visible-to-hidden change; clearing the flag keeps later calls in
     * the same state silent.
     */
    protected final void checkOnHiddenAndSetNotVisible() {
        if (this.visible) {
            this.onHidden(); // only execute once
        }

        this.visible = false; // for the next round
    }

    /**
     * Calls onVisible only on a hidden-to-visible change.
     */
    protected final void checkOnVisibleAndSetVisible() {
        if (!this.visible) {
            this.onVisible(); // only execute once
        }

       this. visible = true;
    }

    /**
     * Binds the texture to unit 0 and points the sampler there, then uploads brightness, two-float
     * texture coordinates and a freshly computed texture matrix.
     */
    public void drawTexture(final Tex2dShaderHandles shaderHandles) {
        // Tell the texture uniform sampler to use this texture in the shader by
        // binding to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // bind to the specific texture, will be used through texture unit 0
        GLES20.glBindTexture(this.textureBindingType, this.textureName);

        GLES20.glUniform1i(shaderHandles.textureSamplerHandle, 0);

        GLES20.glUniform1f(shaderHandles.textureBrightnessHandle, this.textureBrightness);

        GLES20.glVertexAttribPointer(shaderHandles.textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0,
                this.mesh.getTextureCoordBuffer());
        GLES20.glEnableVertexAttribArray(shaderHandles.textureCoordHandle);

        this.calcTexMatrix();
        GLES20.glUniformMatrix4fv(shaderHandles.textureMatrixHandle, 1, false, this.textureMatrix, 0);
    }

    public final float[] getTextureMatrix() {
        return this.textureMatrix;
    }

    protected void onVisible() {
        // overrides in deriving classes
    }

    protected void onHidden() {
        // overrides in deriving classes
    }

    public void draw(final GfxRenderer renderer) {
        // Visibility is refreshed before the early return so onVisible/onHidden still fire on
        // frames where nothing is drawn.
        this.calcScreenVisibility(renderer);

        if (!this.visible) {
            return;
        }

        this.calcModelMatrix(renderer); // now modelMatrix has the updated model
                                        // matrix

        // mvpMatrix = viewProjMatrix x modelMatrix
        Matrix.multiplyMM(this.mvpMatrix, 0, renderer.getViewProjMatrix(), 0, this.modelMatrix, 0);

        // look up the shader handles for this binding type and material
        final Tex2dShaderHandles shaderHandles = renderer.getShanderHandles(this.textureBindingType, this.material.shaderProgramName);
        // Handles are looked up per binding type and material program, so the attribute and
        // uniform calls below target this program.
        renderer.useShaderProgram(shaderHandles.programHandle);

        // Set the position(x,y,z)
        // for each vertex.
        GLES20.glVertexAttribPointer(shaderHandles.posHandle, 3, GLES20.GL_FLOAT, false, 0, this.mesh.vertexBuffer);
        // Three floats per vertex for position; the color buffer below supplies four per vertex.
        GLES20.glEnableVertexAttribArray(shaderHandles.posHandle);

        GLES20.glVertexAttribPointer(shaderHandles.colorHandle, 4, GLES20.GL_FLOAT, false, 0, this.mesh.getColorBuffer());
        GLES20.glEnableVertexAttribArray(shaderHandles.colorHandle);

        GLES20.glUniform1f(shaderHandles.alphaValueHandle, this.alpha);

        // this is where most drawables differ
        this.drawTexture(shaderHandles);

        this.material.draw(shaderHandles);

        GLES20.glUniformMatrix4fv(shaderHandles.matrixHandle, 1, false, this.mvpMatrix, 0);

        // Draws every mesh vertex in the mesh's draw mode, using all the state bound above.
        GLES20.glDrawArrays(this.mesh.getDrawMode(), 0, this.mesh.getNumVertices());
    }

    /**
     * Returns the live array; writing into it bypasses the render request that setPos makes.
     */
    public float[] getPos() {
        return this.pos;
    }

    public void setPos(float posX, float posY, float posZ) {
        this.pos[0] = posX;
        this.pos[1] = posY;
        this.pos[2] = posZ;

        RenderDecision.needsRender();
    }

    public final void enableRotation(final boolean enable) {
        this.enableRotation = enable;
    }

    public final void setRotation(final float rotateX, final float rotateY, final float rotateZ) {
        this.rotation[0] = rotateX;
        this.rotation[1] = rotateY;
        this.rotation[2] = rotateZ;

        RenderDecision.needsRender();
    }

    public final float[] getRotation() {
        return this.rotation;
    }

    public void setScale(final float x, final float y, final float z) {
        this.scale[0] = x;
        this.scale[1] = y;
        this.scale[2] = z;

        RenderDecision.needsRender();
    }

    public final float[] getScale() {
        return this.scale;
    }

    public final void setTextureBindingType(final int type) {
        this.textureBindingType = type;
    }

    public final void setTexTranslate(final float translateX, final float translateY) {
        this.textureTranslate[0] = translateX;
        this.textureTranslate[1] = translateY;

        RenderDecision.needsRender();
    }

    public final float[] getTexTranslate() {
        return this.textureTranslate;
    }

    public final void setTexScale(final float scaleX, final float scaleY) {
        this.textureScale[0] = scaleX;
        this.textureScale[1] = scaleY;

        RenderDecision.needsRender();
    }

    public final float[] getTexScale() {
        return this.textureScale;
    }

    /**
     * A render is requested only while visible, since a brightness change on an off-screen
     * drawable shows nothing.
     */
    public void setTextureBrightness(final float brightness) {
        this.textureBrightness = brightness;

        if (this.visible) {
            RenderDecision.needsRender();
        }
    }

    public final float getTextureBrightness() {
        return this.textureBrightness;
    }

    /**
     * Unlike the transform setters, this does not request a render itself.
     */
    public void setAlpha(final float alpha) {
        this.alpha = alpha;
    }

    public final void setAlphaEnabled(final boolean isAlphaEnabled) {
        this.isAlphaEnabled = isAlphaEnabled;
    }

    public boolean isAlphaEnabled() {
        return this.isAlphaEnabled;
    }

    public abstract void getRect(final RectF outRect);

    /**
     * E.g. alpha 0.5 with the flag off returns true, and alpha 1 with the flag on also returns
     * true.
     */
    public boolean hasAlpha() {
        return this.isAlphaEnabled() || this.alpha < 1.0f;
    }

    private static final class EmptyDrawable {
        private static final AbstractDrawable emptyDrawable = new AbstractDrawable() {
            @Override
            public final void getRect(final RectF outRect) {
                // do nothing
            }
        };

        public static AbstractDrawable getInstance() {
            return emptyDrawable;
        }
    }
}
