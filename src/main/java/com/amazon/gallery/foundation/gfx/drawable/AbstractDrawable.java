/*
 * Holds the transform, texture transform, alpha and brightness of one textured mesh and issues the
 * GLES 2.0 calls that draw it. draw combines the renderer's current model matrix with this
 * object's translation, optional rotation and scale, then multiplies by the view-projection
 * matrix. It then binds the shader chosen for the binding type and material and sets vertex,
 * texture and material state before drawing the mesh. Visibility is a flag changed through the
 * checkOn helpers, which call the onVisible and onHidden hooks only when the state changes. Most
 * setters call RenderDecision.needsRender so a frame is scheduled after the change.
 */
package com.amazon.gallery.foundation.gfx.drawable;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.GfxUtils;
import com.amazon.gallery.foundation.gfx.Mesh;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;
import com.amazon.gallery.foundation.materials.Tex2dMaterial;
import com.amazon.gallery.foundation.utils.log.GTrace;

public abstract class AbstractDrawable {
    /**
     * The getters return these live arrays, so writing into a returned array changes the drawable
     * without requesting a render.
     */
    protected float[] pos = {0.0f, 0.0f, 0.0f};
    protected float[] rotation = {0.0f, 0.0f, 0.0f};
    protected float[] scale = {1.0f, 1.0f, 1.0f};

    protected float[] textureTranslate = {0.0f, 0.0f};
    protected float textureRotate = 0.0f;
    protected float[] textureScale = { 1.0f, 1.0f };

    protected volatile float textureBrightness = 1.0f;
    protected float alpha = 1.0f;

    protected Tex2dMaterial material;
    protected Mesh mesh;
    /**
     * Starts at -1 and is replaced in the constructor by the plain texture's name, so a drawable
     * with no texture of its own draws with that one.
     */
    protected volatile int textureName = -1;
    protected volatile int textureBindingType = GLES20.GL_TEXTURE_2D;

    protected float[] modelMatrix = new float[16];
    protected float[] mvpMatrix = new float[16];
    protected float[] textureMatrix = new float[16];

    /**
     * Starts false, so draw does nothing until calcScreenVisibility or checkOnVisibleAndSetVisible
     * sets it.
     */
    protected boolean visible = false;
    protected boolean enableRotation = false;
    protected boolean isAlphaEnabled = false;

    public AbstractDrawable() {
        material = new Tex2dMaterial();
        textureName = GfxUtils.getPlainTextureName();
    }

    /**
     * Builds translate × rotate × scale, so a texture coordinate is scaled first, then rotated
     * about z, then shifted. For example, scale (0.5, 0.5) with translate (0.25, 0.25) maps 0..1
     * to 0.25..0.75 and samples the centre of the texture. The rotation step is skipped when the
     * angle is zero.
     */
    protected final void calcTexMatrix() {
        Matrix.setIdentityM(textureMatrix, 0);
        Matrix.translateM(textureMatrix, 0, textureTranslate[0], textureTranslate[1], 0.0f);
        if (textureRotate != 0)
            Matrix.rotateM(textureMatrix, 0, textureRotate, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(textureMatrix, 0, textureScale[0], textureScale[1], 1.0f);
    }

    protected final void calcModelMatrix(GfxRenderer gfxRenderer) {
        float[] currentModelMatrix = gfxRenderer.getCurrentModelMatrix();
        // Works on a copy, so the parent transform is kept and the renderer's array stays
        // unchanged. Translation, then X, Y and Z rotations, then scale are appended, so vertices
        // are scaled first and translated last.
        System.arraycopy(currentModelMatrix, 0, modelMatrix, 0, currentModelMatrix.length);
        Matrix.translateM(modelMatrix, 0, pos[0], pos[1], pos[2]);
        if (enableRotation) {
            Matrix.rotateM(modelMatrix, 0, rotation[0], 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(modelMatrix, 0, rotation[1], 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(modelMatrix, 0, rotation[2], 0.0f, 0.0f, 1.0f);
        }
        Matrix.scaleM(modelMatrix, 0, scale[0], scale[1], scale[2]);
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * The base rule treats every drawable as on screen; AbstractCompositeDrawable replaces this
     * with an intersection test.
     */
    public void calcScreenVisibility(RectF screenRegion) {
        visible = true;
    }

    /**
     * Fires onHidden only on a change from visible to hidden, so repeating the call with the same
     * state does not repeat the hook.
     */
    protected final void checkOnHiddenAndSetNotVisible() {
        GTrace.TraceType traceId = GTrace.TraceType.Drawable;
        if (visible)
            onHidden();
        visible = false;
        traceId = GTrace.TraceType.Drawable;
    }

    protected final void checkOnVisibleAndSetVisible() {
        GTrace.TraceType traceId = GTrace.TraceType.Drawable;
        if (!visible)
            onVisible();
        visible = true;
        traceId = GTrace.TraceType.Drawable;
    }

    public void drawTexture(Tex2dShaderHandles handle) {
        GTrace.TraceType traceId = GTrace.TraceType.Drawable;
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(textureBindingType, textureName);
        GLES20.glUniform1i(handle.textureSamplerHandle, 0);
        GLES20.glUniform1f(handle.textureBrightnessHandle, textureBrightness);
        int textureCoordHandleLocal = handle.textureCoordHandle;
        GLES20.glVertexAttribPointer(textureCoordHandleLocal, 2, 5126, false, 0, mesh.getTextureCoordBuffer());
        GLES20.glEnableVertexAttribArray(textureCoordHandleLocal);
        // The texture matrix is rebuilt on every call, so changes from setTexTranslate or
        // setTexScale take effect on the next drawn frame.
        calcTexMatrix();
        GLES20.glUniformMatrix4fv(handle.textureMatrixHandle, 1, false, textureMatrix, 0);
        traceId = GTrace.TraceType.Drawable;
    }

    public final float[] getTextureMatrix() {
        return textureMatrix;
    }

    protected void onVisible() {
    }

    protected void onHidden() {
    }

    public void draw(GfxRenderer renderer) {
        // Hidden drawables return here and issue no GL calls.
        if (!visible)
            return;
        GTrace.TraceType traceId = GTrace.TraceType.Drawable;
        calcModelMatrix(renderer);
        float[] viewProjMatrix = renderer.getViewProjMatrix();
        // mvp is viewProj × model, so the model transform is applied to vertices first.
        Matrix.multiplyMM(mvpMatrix, 0, viewProjMatrix, 0, modelMatrix, 0);
        Tex2dShaderHandles handle = renderer.getShanderHandles(textureBindingType, material.shaderProgramName);
        renderer.useShaderProgram(handle.programHandle);
        int posHandleLocal = handle.posHandle;
        GLES20.glVertexAttribPointer(posHandleLocal, 3, 5126, false, 0, mesh.vertexBuffer);
        GLES20.glEnableVertexAttribArray(posHandleLocal);
        int colorHandleLocal = handle.colorHandle;
        GLES20.glVertexAttribPointer(colorHandleLocal, 4, 5126, false, 0, mesh.getColorBuffer());
        GLES20.glEnableVertexAttribArray(colorHandleLocal);
        GLES20.glUniform1f(handle.alphaValueHandle, alpha);
        // Texture state is bound before material.draw, and the MVP uniform is set last, just
        // before the draw call.
        drawTexture(handle);
        material.draw(handle);
        GLES20.glUniformMatrix4fv(handle.matrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glDrawArrays(mesh.getDrawMode(), 0, mesh.getNumVertices());
        traceId = GTrace.TraceType.Drawable;
    }

    public float[] getPos() {
        return pos;
    }

    public void setPos(float x, float y, float z) {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        RenderDecision.needsRender();
    }

    public final void enableRotation(boolean enabled) {
        enableRotation = enabled;
    }

    /**
     * Only Y and Z rotation can be set: x becomes rotation about Y, y becomes rotation about Z,
     * and X rotation is reset to 0. The values are used only while enableRotation is true.
     */
    public final void setRotation(float x, float y) {
        rotation[1] = x;
        rotation[0] = 0.0f;
        rotation[2] = y;
        RenderDecision.needsRender();
    }

    public void setScale(float x , float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
        RenderDecision.needsRender();
    }

    public final float[] getScale() {
        return scale;
    }

    public final void setMaterial(Tex2dMaterial material) {
        this.material = material;
    }

    public final void setTextureBindingType(int type) {
        textureBindingType = type;
    }

    public final void setTexTranslate(float x, float y) {
        textureTranslate[0] = x;
        textureTranslate[1] = y;
        RenderDecision.needsRender();
    }

    public final float[] getTexTranslate() {
        return textureTranslate;
    }

    public final void setTexScale(float x, float y) {
        textureScale[0] = x;
        textureScale[1] = y;
        RenderDecision.needsRender();
    }

    public final float[] getTexScale() {
        return textureScale;
    }

    public void setTextureBrightness(float brightness) {
        textureBrightness = brightness;
        // Requests a render only while visible; a hidden drawable picks up the new brightness on
        // its next draw.
        if (visible)
            RenderDecision.needsRender();
    }

    public void setAlpha(float alpha) {
        // Unlike most setters, this does not request a render, so the change appears on the next
        // frame that something else schedules.
        this.alpha = alpha;
    }

    public final float getAlpha() {
        return alpha;
    }

    public final void setAlphaEnabled() {
        isAlphaEnabled = true;
    }

    public boolean isAlphaEnabled() {
        return isAlphaEnabled;
    }

    public boolean hasAlpha() {
        // True when blending is flagged or alpha is below 1. For example, alpha 0.99 with the flag
        // off still returns true.
        return isAlphaEnabled() || alpha < 1.0f;
    }

    public abstract void getRect(RectF rect);

    public final static class EmptyDrawable {
        /**
         * A shared drawable whose getRect leaves the passed rect unchanged. It keeps the default
         * state with visible false, so its draw does nothing until it is made visible.
         */
        private static final AbstractDrawable emptyDrawable = new AbstractDrawable() {
            @Override
            public final void getRect(RectF rect) {
            }
        };

        public static AbstractDrawable getInstance() {
            return emptyDrawable;
        }
    }
}
