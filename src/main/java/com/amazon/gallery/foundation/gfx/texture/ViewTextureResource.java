package com.amazon.gallery.foundation.gfx.texture;

import android.view.View;

public class ViewTextureResource implements TextureResource {

    protected final View view;
    final String key;

    public ViewTextureResource(View view, String debugTextureName) {
        this.view = view;
        // The key is fixed at construction, e.g. "grid_100_50". Later resizes of the view do not
        // change it, and a null view throws here.
        this.key = debugTextureName + "_" + view.getWidth() + "_" + view.getHeight();
    }

    public View getView() {
        return view;
    }

    @Override
    public final Object getTextureKey() {
        return key;
    }

    /**
     * Called before the view is drawn; does nothing by default.
     */
    public void lockForDraw() { }

    /**
     * Called after the view is drawn; does nothing by default.
     */
    public void release() { }
}
