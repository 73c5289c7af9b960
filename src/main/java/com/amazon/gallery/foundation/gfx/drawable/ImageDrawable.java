/*
 * Draws a texture on a quad mesh and sets the texture matrix so the image's visible area fills or
 * fits the quad, depending on the scale mode. setTexture records the texture's name and binding
 * type. resizeForScale then works out texture scale and translation from the texture's padded and
 * visible sizes and the mesh size. The first setDimensions sizes the mesh itself; later calls
 * change only the model scale. During draw, a texture that reports it is not loaded is swapped for
 * the shared unloaded texture.
 */
package com.amazon.gallery.foundation.gfx.drawable;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.amazon.gallery.foundation.gfx.DefaultMeshSource;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.GfxUtils;
import com.amazon.gallery.foundation.gfx.QuadMesh;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;
import com.amazon.gallery.foundation.materials.Tex2dMaterial;
import com.amazon.gallery.foundation.utils.log.GTrace;

public class ImageDrawable extends AbstractCompositeDrawable {
    private static final String TAG = ImageDrawable.class.getName();

    protected QuadMesh quadMesh;
    protected ScaleMode scaleMode;
    protected volatile Texture texture;
    protected Tex2dMaterial imageMaterial;
    protected volatile boolean isPlacehoderShown = false;
    protected boolean hasDimensionsSet = false;
    /**
     * True while the unloaded texture is in use. setTexture always clears it, so
     * setTextureToUnloaded sets it back afterwards.
     */
    protected boolean isTextureUnloaded = true;

    public ImageDrawable() {
        quadMesh = null;
        // scaleMode is set before setTextureToUnloaded because resizeForScale reads it; the shared
        // "Quad" mesh must be a QuadMesh for the cast.
        scaleMode = ScaleMode.SCALE_TO_FILL;
        DefaultMeshSource.getInstance();
        mesh = DefaultMeshSource.getMesh("Quad");
        quadMesh = (QuadMesh) mesh;
        setTextureToUnloaded();
    }

    private void setTextureToUnloaded() {
        setTexture(GfxUtils.getUnloadedTexture());
        isTextureUnloaded = true;
        // The material is replaced with a fresh default one only once setImageMaterial has
        // supplied an image material.
        if (imageMaterial != null) {
            setMaterial(new Tex2dMaterial());
        }
    }

    public void setDimensions(float width, float height) {
        // After the first call the mesh keeps its first size and only the scale changes. For
        // example, mesh 100×50 followed by setDimensions(200, 50) gives scale (2, 1, 1), and
        // getWidth then returns 200.
        if (hasDimensionsSet) {
            float baseWidth = quadMesh.getWidth();
            float baseHeight = quadMesh.getHeight();
            float xScale = width / baseWidth;
            float yScale = height / baseHeight;
            setScale(xScale, yScale, 1.0f);
        } else {
            quadMesh.setDimensions(width, height);
            // The texture mapping is recomputed because its ratios depend on the new mesh size.
            resizeForScale(texture);
            hasDimensionsSet = true;
        }
        RenderDecision.needsRender();
    }

    public final float getWidth() {
        return (quadMesh.getWidth() * scale[0]);
    }

    public final float getHeight() {
        return (quadMesh.getHeight() * scale[1]);
    }

    public final float getMeshWidth() {
        return quadMesh.getWidth();
    }

    public final float getMeshHeight() {
        return quadMesh.getHeight();
    }

    public final QuadMesh getQuadMesh() {
        return quadMesh;
    }

    public final void setScaleMode(ScaleMode mode) {
        scaleMode = mode;
    }

    public void setTexture(Texture texture) {
        isTextureUnloaded = false;
        this.texture = texture;

        textureName = texture.getTextureName();
        setTextureBindingType(texture.getTextureBindingType());

        resizeForScale(texture);

        RenderDecision.needsRender();
    }

    public final Texture getTexture() {
        return texture;
    }

    private void resizeForScale(Texture texture) {
        // NO_RESIZE leaves the current texture scale and translation unchanged.
        if (scaleMode == ScaleMode.NO_RESIZE) {
            return;
        }

        float paddedTextureWidth = texture.getWidth();
        float paddedTextureHeight = texture.getHeight();
        float visibleWidth = texture.getVisibleWidth();
        float visibleHeight = texture.getVisibleHeight();

        float meshHeight = quadMesh.getHeight();
        float meshWidth = quadMesh.getWidth();
        float w;
        float h;
        // In the non-rotated branch, w takes the visible height and h the visible width. The
        // ratios below pair h with the mesh width and w with the mesh height.
        if (isImageRotated()) {
            w = visibleWidth;
            h = visibleHeight;
            // rotated images map the padded texture width onto the y axis and vice versa
            float temp = paddedTextureWidth;
            paddedTextureWidth = paddedTextureHeight;
            paddedTextureHeight = temp;
        } else {
            w = visibleHeight;
            h = visibleWidth;
        }

        float widthRatio = h / meshWidth;
        float heightRatio = w / meshHeight;
        float ratio = 1.0f;
        // FIT picks the larger ratio so the whole image shows; FILL picks the smaller so the quad
        // is covered and the rest is cropped. Other modes keep 1.
        switch (scaleMode) {
        case SCALE_TO_FIT:
            ratio = Math.max(widthRatio, heightRatio);
            break;
        case SCALE_TO_FILL:
            ratio = Math.min(widthRatio, heightRatio);
            break;
        default:
            break;
        }

        float xMeshScaleFactor = 1.0f / (widthRatio);
        float yMeshScaleFactor = 1.0f / (heightRatio);
        float scaledImageXFactor = h / paddedTextureWidth;
        float scaledImageYFactor = w / paddedTextureHeight;

        // Example, not rotated: a 256×256 padded texture with a 200×100 visible area on a 100×100
        // mesh gives ratios 2 and 1 and image factors 0.78125 and 0.390625. FILL (ratio 1) gives
        // scale (0.390625, 0.390625), which is half the visible width. FIT (ratio 2) gives
        // (0.78125, 0.78125), which is the full width with the height running past the visible
        // area.
        float xScaleFinal = xMeshScaleFactor * ratio * scaledImageXFactor;
        float yScaleFinal = yMeshScaleFactor * ratio * scaledImageYFactor;
        if (isImageRotated() && (xScaleFinal != 1.0f || yScaleFinal != 1.0f)) {
            float temp = xScaleFinal;
            xScaleFinal = yScaleFinal;
            yScaleFinal = temp;
        }
        setTexScale(xScaleFinal, yScaleFinal);

        // At orientation 0 the final translation is factor/2 − scale/2, which centres the sampled
        // window. In the FILL example x is 0.390625 − 0.1953125 = 0.1953125 and y is 0.
        // Orientations 90, 180 and 270 shift it further by the unused fraction (1 − factor).
        float xTranslateInit = xScaleFinal / 2.0f;
        float yTranslateInit = yScaleFinal / 2.0f;
        int imageOrientation = getOrientation();
        switch(imageOrientation) {
        case 90:
        case 270:
            xTranslateInit -= (1 - scaledImageYFactor);
            yTranslateInit += (1 - scaledImageXFactor);
            break;
        case 180:
            xTranslateInit += (1 - scaledImageXFactor);
            yTranslateInit += (1 - scaledImageYFactor);
            break;
        case 0:
        default:
            break;
        }
        setTexTranslate(scaledImageXFactor * 0.5f - xTranslateInit, scaledImageYFactor * 0.5f - yTranslateInit);
    }

    /**
     * Subclasses override this and getOrientation; resizeForScale reads both, and only 90, 180 and
     * 270 change its translation.
     */
    protected boolean isImageRotated() {
        return false;
    }

    public int getOrientation() {
        return 0;
    }

    public final void doVerticalFlip() {
        quadMesh.flipTexVertical();
        RenderDecision.needsRender();
    }

    public final void setOrientation(int orientation) {
        quadMesh.changeOrientation(orientation);
        RenderDecision.needsRender();
    }

    @Override
    public final void drawTexture(Tex2dShaderHandles handle) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Binds the current texture object's name rather than the textureName field.
        GLES20.glBindTexture(textureBindingType, texture.getTextureName());
        GLES20.glUniform1i(handle.textureSamplerHandle, 0);
        GLES20.glUniform1f(handle.textureBrightnessHandle, textureBrightness);
        GLES20.glVertexAttribPointer(handle.textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mesh.getTextureCoordBuffer());
        GLES20.glEnableVertexAttribArray(handle.textureCoordHandle);
        calcTexMatrix();
        GLES20.glUniformMatrix4fv(handle.textureMatrixHandle, 1, false, textureMatrix, 0);
    }

    public final boolean isTextureUnloaded() {
        return isTextureUnloaded;
    }

    public static boolean isPreparing() {
        return false;
    }

    @Override
    public void onVisible() {
        // Replaces the composite's version, so neither super.onVisible nor the overlay's onVisible
        // runs here; only a render is requested.
        RenderDecision.needsRender();
    }

    @Override
    public void draw(GfxRenderer renderer) {
        super.draw(renderer);
        if (visible) {
            // super.draw has already returned when hidden. The placeholder flag is set once while
            // the unloaded texture shows and is never cleared here.
            if (isTextureUnloaded && !isPlacehoderShown) {
                isPlacehoderShown = true;
            }
            if (!texture.isLoaded()) {
                // The swap also recomputes the mapping and sets isTextureUnloaded.
                setTextureToUnloaded();
            }
        }
    }

    @Override
    public final void getRect(RectF rect) {
        GTrace.TraceType traceId = GTrace.TraceType.Drawable;
        // The rect is centred on pos and uses the scaled size. For example, pos (10, 20), mesh
        // 100×50 and scale 1 give (-40, -5, 60, 45).
        float xHalf = (quadMesh.getWidth() * scale[0]) / 2.0f;
        float yHalf = (quadMesh.getHeight() * scale[1]) / 2.0f;
        rect.set(pos[0] - xHalf, pos[1] - yHalf, pos[0] + xHalf, pos[1] + yHalf);
        traceId = GTrace.TraceType.Drawable;
    }

    public final void setImageMaterial(Tex2dMaterial imageMaterial) {
        this.imageMaterial = imageMaterial;
    }
}
