/*
 * A 1000 ms animation tweens the alpha of every drawable in a list from startAlpha to endAlpha
 * with an ease-out cubic curve. The list is taken at construction, and subclasses may replace
 * currentImages. onStop resets every drawable to fully opaque before running the callback set by
 * beginTransition. setData is ignored.
 */
package com.amazon.gallery.framework.gallery.view.transitions;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.Tweener;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;

import java.util.List;

public class FadeDrawableListAnim extends AbstractAnim implements NavigationTransition {
    protected float startAlpha = 0.0f;
    protected float endAlpha = 0.0f;
    protected float currentAlpha = 0.0f;
    private Runnable onComplete = null;
    protected List<AbstractDrawable> currentImages;

    public FadeDrawableListAnim(DrawableList currentDrawableList, float startAlpha, float endAlpha) {
        super(1000L);
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        // currentAlpha holds a valid value before the first update runs.
        this.currentAlpha = startAlpha;

        currentImages = (List<AbstractDrawable>) currentDrawableList.getDrawables();
    }

    @Override
    public final void onStart() {
    }

    @Override
    public void onStop() {
        // Every drawable is reset to 1.0 whatever endAlpha was, so a fade to 0.2 ends visually
        // opaque.
        for (AbstractDrawable drawable : currentImages) {
            drawable.setAlpha(1.0f);
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    @Override
    public final void onUpdate(long animTimeMs) {
        currentAlpha = Tweener.tweenValueEaseOutCubic(startAlpha, endAlpha, progress);
        for (AbstractDrawable drawable : currentImages) {
            drawable.setAlpha(currentAlpha);
        }
    }

    @Override
    public final void beginTransition(Runnable onComplete) {
        this.onComplete = onComplete;
        start();
    }

    @Override
    public final void setData(GfxRenderer gfxRenderer, MediaItemDrawable selectedDrawable, MediaItemDrawable targetDrawable, DrawableList currentDrawableList, DrawableList nextDrawableList) { }
}
