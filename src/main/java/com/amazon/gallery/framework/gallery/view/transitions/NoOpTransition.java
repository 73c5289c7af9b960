/*
 * Skips the animation: setData only prepares the target drawable, and beginTransition runs the
 * completion callback synchronously on the calling thread.
 */
package com.amazon.gallery.framework.gallery.view.transitions;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;

public final class NoOpTransition implements NavigationTransition {
    private final GfxRenderer gfxRenderer;
    private final Layout fromLayout;
    private final Layout toLayout;

    public NoOpTransition(GfxRenderer gfxRenderer, Layout fromLayout, Layout toLayout) {
        this.gfxRenderer = gfxRenderer;
        this.fromLayout = fromLayout;
        this.toLayout = toLayout;
    }

    @Override
    public final void beginTransition(Runnable onComplete) {
        // Unlike the animated transitions, onComplete is not null-checked here and must be
        // non-null.
        onComplete.run();
    }

    @Override
    public final void setData(GfxRenderer gfxRenderer, MediaItemDrawable selectedDrawable, MediaItemDrawable targetDrawable, DrawableList currentDrawableList, DrawableList nextDrawableList) {
        // The same target preparation as the animated transition, so the target is ready even
        // without an animation.
        targetDrawable.setEnableBrightnesAnim();
        targetDrawable.requestForTexture();
    }
}
