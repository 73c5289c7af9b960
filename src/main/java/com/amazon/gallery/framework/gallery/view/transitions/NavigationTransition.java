/*
 * Contract for layout-change transitions: setData hands over the renderer, the selected and target
 * drawables and both lists, and beginTransition runs the transition, then calls onComplete.
 */
package com.amazon.gallery.framework.gallery.view.transitions;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;

public interface NavigationTransition {
    void beginTransition(Runnable onComplete);

    void setData(GfxRenderer gfxRenderer, MediaItemDrawable selectedDrawable, MediaItemDrawable targetDrawable, DrawableList currentDrawableList, DrawableList nextDrawableList);
}
