/*
 * A grid tile drawn by TiledImageDrawable, with final, empty visibility hooks, so the
 * ImageDrawable versions of onHidden and onVisible never run for a tile.
 */
package com.amazon.gallery.foundation.gfx.drawable;

import android.graphics.RectF;

public class TileDrawable extends ImageDrawable
{
    private static final String TAG = TileDrawable.class.getName();

    private final RectF currentDrawableRect = new RectF();

    private final RectF viewPort = new RectF();

    private int index;

    // tiles ignore visibility changes
    @Override
    public final void onHidden() {
    }

    @Override
    public final void onVisible() {
    }
}
