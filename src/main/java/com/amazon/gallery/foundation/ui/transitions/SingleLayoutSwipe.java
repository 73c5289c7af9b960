/*
 * Animates a layout's x translation from fromX to toX with a cubic ease-out and leaves its y as it
 * is. Call setData before the animation starts. onUpdate turns progress, inherited from
 * AbstractAnim, into the position, and onStop uses it to decide whether to report focus.
 */
package com.amazon.gallery.foundation.ui.transitions;

import android.graphics.PointF;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.Tweener;
import com.amazon.gallery.foundation.ui.controller.ScrollListener;
import com.amazon.gallery.foundation.ui.layout.Layout;

/**
 * Scrolls a single layout horizontally to a target translation, easing out. When it gets there the
 * listener, if any, is told that the target item has the focus.
 */
public class SingleLayoutSwipe extends AbstractAnim {
    /**
     * Passed to AbstractAnim as the duration of each run.
     */
    private static final long DURATION = 300L;

    /**
     * A scratch point reused on every update, so reading the current y doesn't allocate.
     */
    private final PointF translation = new PointF();
    private float fromX;
    private float toX;
    private Layout layout;
    private ScrollListener listener;
    private int target;

    public SingleLayoutSwipe() {
        super(DURATION);
    }

    public final void setData(float fromX, float toX, Layout layout, ScrollListener listener, int target) {
        this.fromX = fromX;
        this.toX = toX;
        this.layout = layout;
        this.listener = listener;
        this.target = target;
    }

    @Override
    public final void onStart() {
        // Resetting progress lets a reused instance start again from fromX.
        progress = 0.0f;
    }

    @Override
    public final void onUpdate(long deltaTime) {
        // Reads the current translation first so that the y value set elsewhere survives the
        // update.
        layout.getTranslation(translation);
        layout.setTranslation(Tweener.tweenValueEaseOutCubic(fromX, toX, progress), translation.y);
    }

    /**
     * A swipe stopped before its end does not move the focus.
     */
    @Override
    public final void onStop() {
        // With no listener, the swipe only moves the layout.
        if (listener != null && progress >= 1.0f) {
            listener.onFocusGained(target);
        }
    }
}
