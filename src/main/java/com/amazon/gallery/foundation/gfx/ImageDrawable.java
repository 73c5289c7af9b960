package com.amazon.gallery.foundation.gfx;

import android.graphics.RectF;
import android.opengl.GLES20;

/**
 * Draws a texture on the quad mesh and fits it to the mesh by setting the texture scale and
 * translate, not by changing the geometry.
 */
public class ImageDrawable extends AbstractCompositeDrawable {
    
    @SuppressWarnings("unused")
    private static final String TAG =  ImageDrawable.class.getName();

    protected QuadMesh quadMesh = null;
    protected ScaleMode scaleMode = ScaleMode.SCALE_TO_FILL;

    protected volatile Texture texture;

    // this is an debug flag to indicate that we have rendered as 
    // at least one frame
    protected volatile boolean isPlacehoderShown = false;
    protected boolean hasDimensionsSet = false;
    protected boolean isTextureUnloaded = true;
    
    public ImageDrawable() {

        // get the shared mesh
        mesh = DefaultMeshSource.getInstance().getMesh("Quad");
        quadMesh = (QuadMesh) mesh;
        
        // set the texture to the unloaded texture
        setTextureToUnloaded();
    }
    
    private void setTextureToUnloaded() {
        // setTexture clears isTextureUnloaded, so the flag must be set again after the call.
        setTexture(GfxUtils.getUnloadedTexture());
        isTextureUnloaded = true;
    }

    /**
     * Set the width and height of this image as Android pixels.
     * @param width The new width of the image
     * @param height The new height of the image.
     */
    public final void setDimensions(float width, float height) {
        // The first call sizes the mesh itself and fits the texture to it. Later calls only change
        // the scale relative to that mesh, so the texture fit stays as it was. For example, a
        // 200x100 mesh resized to 400x100 gets scale (2, 1).
        if (hasDimensionsSet) {
            setScale(width / quadMesh.getWidth(), height / quadMesh.getHeight(), 1.0f);
        } else {
            quadMesh.setDimensions(width, height);
            resizeForScale(texture);
            // Any later call goes down the scale branch.
            hasDimensionsSet = true;
        }
        RenderDecision.needsRender();
    }

    /**
     * Get the width of this image.
     * @return The width of the image.
     */
    public final float getWidth() {
        return quadMesh.getWidth() * scale[0];
    }

    /**
     * Get the height of this image.
     * @return The height of the image.
     */
    public final float getHeight() {
        return quadMesh.getHeight() * scale[1];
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
    
    /**
     * Set the expected scale mode for the image.
     * @param scaleMode Set to scale to fit or scale to fill.
     */
    public final void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    /**
     * Set a new texture on this image to be drawn.
     * @param texture The texture to be used for rendering this image.
     */
    public void setTexture(final Texture texture) {
        isTextureUnloaded = false;
        
        this.texture = texture;
        this.textureName = texture.getTextureName();
        this.setTextureBindingType(texture.getTextureBindingType());
        this.resizeForScale(texture);
        
        RenderDecision.needsRender();
    }
    
    public final Texture getTexture() {
        return this.texture;
    }

    /**
     * Fits the texture to the mesh. Example: visible texture 400x200 on a 100x100 mesh gives
     * ratioH 4 and ratioV 2. Fill uses 2, so scaleU is 0.5 and scaleV is 1, cropping half the
     * width. Fit uses 4, so scaleU is 1 and scaleV is 2.
     */
    private void resizeForScale(Texture newTexture) {
        
        // NO_RESIZE leaves the texture scale and translate unchanged.
        if (scaleMode == ScaleMode.NO_RESIZE) {
            return;
        }
        
        float textureWidth = newTexture.getWidth();
        float textureHeight = newTexture.getHeight();
        
        float visibleTextureWidth = newTexture.getVisibleWidth();
        float visibleTextureHeight = newTexture.getVisibleHeight();
        
        float meshHeight = quadMesh.getHeight();
        float meshWidth = quadMesh.getWidth();

        float tmpVisibleTextureHeight;
        float tmpVisibleTextureWidth;
        float tmpTextureWidth;
        float tmpTextureHeight;

        // For a rotated image, width and height are swapped so the ratios are measured in
        // displayed orientation.
        if (isImageRotated()) {
            tmpVisibleTextureHeight = visibleTextureWidth;
            tmpVisibleTextureWidth = visibleTextureHeight;
            tmpTextureWidth = textureHeight;
            tmpTextureHeight = textureWidth;
        }
        else {
            tmpVisibleTextureHeight = visibleTextureHeight;
            tmpVisibleTextureWidth = visibleTextureWidth;
            tmpTextureWidth = textureWidth;
            tmpTextureHeight = textureHeight;
        }

        float resizeRatioV = tmpVisibleTextureHeight / meshHeight;
        float resizeRatioH = tmpVisibleTextureWidth / meshWidth;

        float requiredResize = 1.0f;
        switch (scaleMode) {
            case SCALE_TO_FIT:
                // must find the larger ratio... and scale based on that
                requiredResize = Math.max(resizeRatioV, resizeRatioH);
                break;
            case SCALE_TO_FILL:
                // must find the smaller ratio... and scale based on that
                requiredResize = Math.min(resizeRatioV, resizeRatioH);
                break;
        }

        // Fraction of the texture that holds image data. A 512-wide texture with 400 visible gives
        // 0.78125, which keeps coordinates inside the visible part.
        float invIntrinsicSrcScaleH = tmpVisibleTextureWidth / tmpTextureWidth;
        float invIntrinsicSrcScaleV = tmpVisibleTextureHeight / tmpTextureHeight;

        float scaleU, scaleV;

        scaleU = 1.0f / resizeRatioH * requiredResize * invIntrinsicSrcScaleH;
        scaleV = 1.0f / resizeRatioV * requiredResize * invIntrinsicSrcScaleV;

        // Swaps the scales back to the texture's own axes.
        if (isImageRotated() && (scaleU != 1.0f || scaleV != 1.0f)) {
            float tmp = scaleU;
            scaleU = scaleV;
            scaleV = tmp;
        }
        setTexScale(scaleU, scaleV);

        // Half the scale, subtracted from the visible centre, centres the sampled window. In the
        // fill example, translationU is 0.5 - 0.25 = 0.25, so u runs from 0.25 to 0.75.
        float relaxFacU = scaleU / 2.0f;
        float relaxFacV = scaleV / 2.0f;

        int orientation = getOrientation();
        // For these orientations the window is also shifted by the padding fraction (1 -
        // visible/full).
        if (orientation == 90 || orientation == 270) {
            relaxFacU =  scaleU / 2.0f - (1.0f - invIntrinsicSrcScaleV);
            relaxFacV =  scaleV / 2.0f + (1.0f - invIntrinsicSrcScaleH);
        }
        else if (orientation == 180) {
            relaxFacU =  scaleU / 2.0f + (1.0f - invIntrinsicSrcScaleH);
            relaxFacV =  scaleV / 2.0f + (1.0f - invIntrinsicSrcScaleV);
        }

        float translationU = 0.5f * invIntrinsicSrcScaleH - relaxFacU;
        float translationV = 0.5f * invIntrinsicSrcScaleV - relaxFacV;
        setTexTranslate(translationU, translationV);
    }

    /**
     * Overrideable method to indicate if the image associated with
     * this instance is rotated or not.
     */
    protected boolean isImageRotated() {
        return false;
    }

    /**
     * Returns the orientation of the image. Zero being native and 90 degrees
     * being image has been rotated to the right by 90 degrees.
     * @return Image orientation
     */
    public int getOrientation() {
        return 0;
    }

    /**
     * Flip the image vertically
     */
    public final void doVerticalFlip() {
        quadMesh.flipTexVertical();
        RenderDecision.needsRender();
    }

    /**
     * Change the orientation of the image: 0, 90, 180 or 270.
     * @param orientationDegree
     */
    public final void setOrientation(int orientationDegree) {
        quadMesh.changeOrientation(orientationDegree);
        RenderDecision.needsRender();
    }

    /**
     * Binds to unit 0, and the sampler uniform below must name the same unit. The texture matrix
     * is recalculated before it is uploaded.
     */
    @Override
    public final void drawTexture(Tex2dShaderHandles tex2dShaderHandles) {

    	// select the active texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // bind the texture to it
        GLES20.glBindTexture(this.textureBindingType, this.texture.getTextureName());

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(tex2dShaderHandles.textureSamplerHandle, 0);

        // set the brightness
        GLES20.glUniform1f(tex2dShaderHandles.textureBrightnessHandle, textureBrightness);

        // fill in the texture coordinate data to the shader
        int textureCoordinateDataHandle = tex2dShaderHandles.textureCoordHandle;
        GLES20.glVertexAttribPointer(textureCoordinateDataHandle, 2, GLES20.GL_FLOAT, false, 0, mesh.getTextureCoordBuffer());
        GLES20.glEnableVertexAttribArray(textureCoordinateDataHandle);

        // calculate the final texture matrix
        calcTexMatrix();

        // install the texture matrix in our shader
        GLES20.glUniformMatrix4fv(tex2dShaderHandles.textureMatrixHandle, 1, false, textureMatrix, 0);
    }

    public final boolean isTextureUnloaded(){
        return isTextureUnloaded;
    }
    
    public static boolean isPreparing() {
        return false;
    }

    @Override
    public void onVisible() {
        RenderDecision.needsRender();
    }

    @Override
    public void draw(GfxRenderer renderer) {
    	
        // call the super
        super.draw(renderer);

        // A texture that is no longer loaded is replaced by the unloaded placeholder, which also
        // sets isTextureUnloaded.
        if (visible) {

            // for our debugging purposes, let's check to see if we are drawing the unloaded texture
            // mark the flag that we have drawn at least one frame already
            if (isTextureUnloaded && !isPlacehoderShown) {
                isPlacehoderShown = true;
            }

            if (!texture.isLoaded()) {
                setTextureToUnloaded();
            }
        }
    }

    @Override
    public final void getRect(RectF rect) {
        // half extents of the scaled mesh around its center position
        float w2 = (quadMesh.getWidth() * scale[0]) / 2;
        float h2 = (quadMesh.getHeight() * scale[1]) / 2;
        // pos is the centre, so the rect spans half the scaled size on each side.
        rect.set(pos[0] - w2, pos[1] - h2, w2 + pos[0], h2 + pos[1]);
    }
}
