/*
 * Places an overlay image at a fixed offset from a parent position. setPos stores the parent
 * position plus the shift, and getPos returns the stored position minus the shift, so
 * CompositeSourcedDrawable.move keeps the offset. The image is drawn only once a real texture is
 * set, and its texture is requested at the mesh's size.
 */
package com.amazon.gallery.foundation.gfx.drawable;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureLibrary;

public class OverlayImageDrawable extends SourcedDrawable {
    private static final String TAG = OverlayImageDrawable.class.getName();

    /**
     * One static array shared by every instance and overwritten on each getPos call, so read the
     * result before the next call.
     */
    private static float[] rootPosition = {0, 0, 0};
    private final float xShift;
    private final float yShift;

    public OverlayImageDrawable(float xShift, float yShift) {
        this.xShift = xShift;
        this.yShift = yShift;
        enableBrightnessAnim = false;
        loadTexturePriority = TextureJobPriorityInterface.Priority.LOAD;
        isAlphaEnabled = true;
    }

    @Override
    public final void setPos(float x, float y, float z) {
        // Marks translated so the composite visibility test runs. Example: shift (5, 0) and
        // setPos(10, 0, 0) store x 15, and getPos then reports 10.
        translated = true;
        super.setPos(xShift + x, yShift + y, z);
    }

    @Override
    public final float[] getPos() {
        float[] rootPositionNoOffset = super.getPos();
        rootPosition[0] = rootPositionNoOffset[0] - xShift;
        rootPosition[1] = rootPositionNoOffset[1] - yShift;
        rootPosition[2] = rootPositionNoOffset[2];
        return rootPosition;
    }

    @Override
    public final void draw(GfxRenderer renderer) {
        if (!isTextureUnloaded()) {
            super.draw(renderer);
        }
    }

    @Override
    public final void requestForTexture() {
        if (!isTextureSourcesSet) {
            throw new RuntimeException("ImageDrawable needs textureSource and textureResource to be set before async job.");
        }
        int w;
        int h;
        if (hasDimensionsSet) {
            // Mesh size is rounded to the nearest integer (99.6 becomes 100); with no dimensions
            // set, no request is made.
            w = (int) (quadMesh.getWidth() + 0.5f);
            h = (int) (quadMesh.getHeight() + 0.5f);
            TextureLibrary.getInstance().requestTexture(textureSource, textureResource, w, h, this, this, false);
        }
    }
}
