/*
 * Reverses the collection-to-single animation. The selected drawable shrinks from its own
 * position, converted into the next list's coordinates, to the target's position. The renderer is
 * switched to a temporary list that uses the next list's transform and holds the selected drawable
 * plus every next drawable except the target. Those next drawables fade in from transparent while
 * the other current drawables fade out.
 */
package com.amazon.gallery.framework.gallery.view.transitions;

import com.amazon.gallery.foundation.anim.Tweener;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.foundation.gfx.drawable.list.SimpleDrawableList;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;

public final class SingleLayoutToCollection extends CollectionAndSingleLayout {
    @Override
    public final void setData(GfxRenderer gfxRenderer, MediaItemDrawable selectedDrawable, MediaItemDrawable nextDrawable, DrawableList currentDrawableList, DrawableList nextDrawableList) {
        // The parent computes scales, texture values and positions, calling the override below for
        // positions.
        super.setData(gfxRenderer, selectedDrawable, nextDrawable, currentDrawableList, nextDrawableList);

        SimpleDrawableList simpleDrawableList = new SimpleDrawableList();
        float[] transform = new float[16];
        nextDrawableList.getTransform(transform);
        // Copies the next list's 16-float transform so the temporary list draws in that list's
        // coordinate space.
        for (int index = 0; index < transform.length; index++) {
            simpleDrawableList.matrix[index] = transform[index];
        }

        // Add selected drawable to drawable list, so it shows during the entire transition
        simpleDrawableList.addDrawable(selectedDrawable);

        // Every next drawable, the target included, starts transparent. The target is left out of
        // the temporary list, so the selected drawable stands in for it.
        for (AbstractDrawable drawable : nextImages) {
            drawable.setAlpha(ALPHA_TRANSPARENT);
            if (drawable != nextDrawable) {
                simpleDrawableList.addDrawable(drawable);
            }
        }

        // From here the renderer draws the temporary list instead of either original list.
        gfxRenderer.setDrawableList(simpleDrawableList);
    }

    @Override
    protected final void calcStartEndPosForSelectedDrawable(DrawableList currentList, DrawableList nextList) {
        float[] curMatrix = new float[16];
        currentList.getTransform(curMatrix);
        float[] nextMatrix = new float[16];
        nextList.getTransform(nextMatrix);
        float[] curDrawableTransform = selectedDrawable.getPos();
        // Start is shifted into the next list's space. Example: current x translation 20 and next
        // 50 give startPos x = pos - 30, and the y translations likewise give +30. The end
        // position is the target's position unchanged.
        startPos[0] = curDrawableTransform[0] + (-nextMatrix[12] + curMatrix[12]);
        startPos[1] = curDrawableTransform[1] - (-nextMatrix[13] + curMatrix[13]);

        float[] prevDrawableTransform = targetDrawable.getPos();
        endPos[0] = prevDrawableTransform[0];
        endPos[1] = prevDrawableTransform[1];
    }

    @Override
    public final void onUpdate(long animTimeMs) {
        // The parent moves the selected drawable and fades the other current drawables; next
        // drawables then fade in on the same eased progress.
        super.onUpdate(animTimeMs);

        float alphaNext = Tweener.tweenValueEaseOutCubic(ALPHA_TRANSPARENT, ALPHA_OPAQUE, progress);
        float alphaCurrent = Tweener.tweenValueEaseOutCubic(ALPHA_OPAQUE, ALPHA_TRANSPARENT, progress);

        for (AbstractDrawable drawable : nextImages) {
            drawable.setAlpha(alphaNext);
        }

        for (AbstractDrawable drawable : currentImages) {
            if (drawable != selectedDrawable) {
                drawable.setAlpha(alphaCurrent);
            }
        }
    }
}
