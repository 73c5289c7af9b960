package com.amazon.gallery.foundation.gfx;

import android.graphics.RectF;

import java.util.Collections;

/**
 * A CompositeDrawable is made up of one or more @SourcedDrawables
 */
public final class CompositeSourcedDrawable {
    /**
     * Shared instance with zero drawables. Every loop over it does nothing, and hitTest returns
     * false.
     */
    public static CompositeSourcedDrawable EMPTY = new CompositeSourcedDrawable(Collections.<SourcedDrawable> emptyList(),
            0);

    private SourcedDrawable[] drawables;

    private int numDrawables = 0;

    private final RectF rect = new RectF();

    /**
     * Constructs a CompositeSourcedDrawable with the passed in @sourcedDrawables
     * 
     * @param sourcedDrawables The drawables that make up the composite
     * @param size The number of drawables. Note: this should be equal to the size
     *            of list.
     */
    public CompositeSourcedDrawable(Iterable<SourcedDrawable> sourcedDrawables, int size) {
        // size must equal the number of items. More items throw ArrayIndexOutOfBoundsException,
        // and fewer items leave null slots that later loops dereference.
        this.numDrawables = size;
        this.drawables = new SourcedDrawable[numDrawables];

        int i = 0;
        for (SourcedDrawable sourcedDrawable : sourcedDrawables) {
            this.drawables[i++] = sourcedDrawable;
        }
    }

    public final void requestForTexture() {
        for (int i = 0; i < this.numDrawables; ++i) {
            this.drawables[i].requestForTexture();
        }
    }

    public final void draw(final GfxRenderer renderer) {
        for (int i = 0; i < this.numDrawables; ++i) {
            this.drawables[i].draw(renderer);
        }
    }

    public final void onHidden() {
        for (int i = 0; i < this.numDrawables; ++i) {
            this.drawables[i].onHidden();
        }
    }

    public final void onVisible() {
        for (int i = 0; i < this.numDrawables; ++i) {
            this.drawables[i].onVisible();
        }
    }

    public final void move(float x, float y) {
        for (int i = 0; i < this.numDrawables; ++i) {
            // z is kept. Each setPos requests its own render.
            ImageDrawable d = this.drawables[i];
            float[] pos = d.getPos();
            d.setPos(pos[0] + x, pos[1] + y, pos[2]);
        }
    }

    public final void setTextureBrightness(final float textureBrightness) {
        for (int i = 0; i < this.numDrawables; ++i) {
            this.drawables[i].setTextureBrightness(textureBrightness);
        }
    }

    public final void setAlpha(final float mAlpha) {
        for (int i = 0; i < this.numDrawables; ++i) {
            ImageDrawable d = this.drawables[i];
            // Alpha is only ever switched on here. It stays enabled after alpha returns to 1.
            if (!d.hasAlpha()) {
                // enable alpha on drawables that don't have it yet
                d.setAlphaEnabled(true);
            }
            d.setAlpha(mAlpha);
        }
    }

    /**
     * Returns true if any of the internal drawables contain x and y
     */
    public final boolean hitTest(float x, float y) {
        boolean isContained = false;
        // Stops at the first drawable that contains the point. The shared rect field is
        // overwritten on each call.
        for (SourcedDrawable drawable : this.drawables) {
            drawable.getRect(this.rect);
            if (this.rect.contains(x, y)) {
                isContained = true;
                break;
            }
        }

        return isContained;
    }

    public final int getNumDrawables() {
        return this.numDrawables;
    }
}
