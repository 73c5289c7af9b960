/*
 * Holds a fixed-size group of SourcedDrawables and passes drawing, texture requests, visibility,
 * movement, brightness and alpha to each member in array order. The constructor copies the items
 * from the iterable and indexes view-textured ones by view id, so getDrawableFromId can find them.
 * EMPTY holds no members, so every forwarded call on it does nothing and hitTest returns false.
 */
package com.amazon.gallery.foundation.gfx.drawable;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class CompositeSourcedDrawable {
    /**
     * Shared zero-length group used as the default overlay.
     */
    public static CompositeSourcedDrawable EMPTY = new CompositeSourcedDrawable(Collections.<SourcedDrawable> emptyList(), 0);

    private final Map<Integer, Integer> resIdToIndexMap = new HashMap<>();
    private final RectF rect = new RectF();

    private int numDrawables = 0;
    private SourcedDrawable[] drawables;

    /**
     * numDrawables must equal the number of items: the array is sized from it, extra items index
     * past its end, and fewer items leave null slots.
     */
    public CompositeSourcedDrawable(Iterable<SourcedDrawable> drawables, int numDrawables) {
        this.numDrawables = numDrawables;
        this.drawables = new SourcedDrawable[numDrawables];
        int i = 0;
        for (SourcedDrawable drawable : drawables) {
            this.drawables[i] = drawable;
            TextureResource textureResource = drawable.getTextureResource();
            if (textureResource instanceof ViewTextureResource) {
                ViewTextureResource viewTextureResource = (ViewTextureResource) textureResource;
                // If two views share an id, the later index overwrites the earlier one.
                resIdToIndexMap.put(viewTextureResource.getView().getId(), i);
            }
            i++;
        }
    }

    public final void requestForTexture() {
        for (int i = 0; i < numDrawables; ++i) {
            drawables[i].requestForTexture();
        }
    }

    public final void draw(GfxRenderer gfxRenderer) {
        for (int i = 0; i < numDrawables; ++i) {
            drawables[i].draw(gfxRenderer);
        }
    }

    public final void onHidden() {
        for (int i = 0; i < numDrawables; ++i) {
            drawables[i].checkOnHiddenAndSetNotVisible();
        }
    }

    public final void onVisible() {
        for (int i = 0; i < numDrawables; ++i) {
            drawables[i].checkOnVisibleAndSetVisible();
        }
    }

    /**
     * Reads each position, adds the delta to x and y and keeps z. With OverlayImageDrawable,
     * getPos removes the shift and setPos adds it back, so the offset survives the move.
     */
    public final void move(float xdelta, float ydelta) {
        ImageDrawable drawable;
        float[] pos;
        for (int i = 0; i < numDrawables; ++i) {
            drawable = drawables[i];
            pos = drawable.getPos();
            drawable.setPos(pos[0] + xdelta, pos[1] + ydelta, pos[2]);
        }
    }

    public final void setTextureBrightness(float brightness) {
        for (int i = 0; i < numDrawables; ++i) {
            drawables[i].setTextureBrightness(brightness);
        }
    }

    public final void setAlpha(float alpha) {
        ImageDrawable drawable;
        for (int i = 0; i < numDrawables; ++i) {
            drawable = drawables[i];
            // Members without alpha are flagged first so the new value is blended; even
            // setAlpha(1.0) leaves each member alpha-enabled.
            if (!drawable.hasAlpha()) {
                drawable.setAlphaEnabled();
            }
            drawable.setAlpha(alpha);
        }
    }

    /**
     * Returns true at the first member whose current rect contains the point, and reuses the rect
     * field as scratch space for each test.
     */
    public final boolean hitTest(float x, float y) {
        boolean retVal = false;
        SourcedDrawable[] arrayOfSourcedDrawable = drawables;
        for (SourcedDrawable sourcedDrawable : arrayOfSourcedDrawable) {
            sourcedDrawable.getRect(rect);
            if (rect.contains(x, y)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    public final int getNumDrawables() {
        return numDrawables;
    }

    public final void calcScreenVisibility(RectF screenRegion) {
        for (int i = 0; i < numDrawables; ++i) {
            drawables[i].calcScreenVisibility(screenRegion);
        }
    }

    /**
     * Returns null when no view-textured member was registered under the id.
     */
    public final SourcedDrawable getDrawableFromId(int id) {
        SourcedDrawable retval = null;
        if (resIdToIndexMap.containsKey(id)) {
            retval = drawables[resIdToIndexMap.get(id)];
        }
        return retval;
    }
}
