/*
 * Tweens each edge of a LayoutItem's rect separately, from one RectF to another, with a cubic
 * ease-out driven by the inherited progress, and writes the result to the item on every update.
 * setData copies both rects, so callers may reuse theirs. onStart and onStop do nothing.
 */
package com.amazon.gallery.foundation.ui.transitions;

import android.graphics.RectF;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.Tweener;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;

/**
 * Moves and resizes a layout item from one rectangle to another, easing out.
 */
public class ZoomAnim extends AbstractAnim {
    private static final long DURATION = 300L;

    private final RectF from = new RectF();
    private final RectF to = new RectF();
    /**
     * A scratch rect reused on every update.
     */
    private final RectF current = new RectF();
    private LayoutItem item;

    public ZoomAnim() {
        super(DURATION);
    }

    public final void setData(RectF from, RectF to, LayoutItem item) {
        this.from.set(from);
        this.to.set(to);
        this.item = item;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onUpdate(long deltaTime) {
        // Each edge moves toward its own target. For example, left going 0 to 100 and right going
        // 50 to 250 give left 50 and right 150 at an eased fraction of 0.5.
        current.set(Tweener.tweenValueEaseOutCubic(from.left, to.left, progress),
                Tweener.tweenValueEaseOutCubic(from.top, to.top, progress),
                Tweener.tweenValueEaseOutCubic(from.right, to.right, progress),
                Tweener.tweenValueEaseOutCubic(from.bottom, to.bottom, progress));
        item.setRect(current);
    }

    @Override
    public final void onStop() {
    }
}
