/*
 * Draws an image offset by fixed pixel amounts from a root position. setPos adds the shift and
 * getPos subtracts it, so callers work in root coordinates while rendering happens at the shifted
 * spot. Nothing is drawn until a real texture has been set, and the texture is requested at the
 * mesh size rounded to whole pixels.
 */
package com.amazon.gallery.foundation.gfx;

public class OverlayImageDrawable extends SourcedDrawable {

    private static final String TAG =  OverlayImageDrawable.class.getName();

    private final float xShift, yShift;
    /**
     * One buffer is shared by all instances and overwritten on each getPos call, so callers must
     * copy values they keep; with xShift 10, setPos(100, 50, 0) stores x 110 and getPos returns
     * 100.
     */
    private static float[] rootPosition = { 0, 0, 0}; // for efficiency

    public OverlayImageDrawable(float xPixelSize, float yPixelSize) {
        this.xShift = xPixelSize;
        this.yShift = yPixelSize;
        enableBrightnessAnim = false;
        loadTexturePriority = TextureJobPriorityInterface.Priority.LOAD;
        isAlphaEnabled = true;
    }

    @Override
    public final void setPos(float x, float y, float z) {
        super.setPos(xShift + x, yShift + y, z);
    }

    @Override
    public final float[] getPos() {
        float[] pos = super.getPos();
        rootPosition[0] = pos[0] - xShift;
        rootPosition[1] = pos[1] - yShift;
        rootPosition[2] = pos[2];
        return rootPosition;
    }

    @Override
    public final void draw(GfxRenderer renderer) {
        // only draw once the texture is loaded
        if (!isTextureUnloaded()) {
            super.draw(renderer);
        }
    }

    @Override
    public final void requestForTexture() {

        // Both the texture source and the resource must be set before a texture is requested.
        if (false == isTextureSourcesSet) {
            throw new RuntimeException("ImageDrawable needs textureSource and textureResource to be set before async job.");
        }

        // Before setDimensions nothing is requested and the call returns silently; a 99.6 by 40.2
        // mesh requests a 100 by 40 decode.
        if (this.hasDimensionsSet) {
            // round the mesh size to whole pixels
            int decodeWidth = (int)(quadMesh.getWidth() + 0.5f);
            int decodeHeight = (int)(quadMesh.getHeight() + 0.5f);

            TextureLibrary.getInstance().requestTexture(textureSource, textureResource, decodeWidth, decodeHeight, this, this, false);
        }
    }
    
}
