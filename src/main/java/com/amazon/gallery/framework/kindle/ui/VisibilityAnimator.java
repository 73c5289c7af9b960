/*
 * Subclasses supply the duration and an animator for each direction; run starts it and reports the
 * end through onShown or onHidden.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Shows and hides a view through the animators a subclass builds. The view, if set, is made
 * visible before it is shown; a new show or hide cancels the one running.
 */
public abstract class VisibilityAnimator {
    private View view;
    private ValueAnimator animator;

    public final void setView(final View view) {
        this.view = view;
    }

    public final void show() {
        run(true);
    }

    public final void hide() {
        run(false);
    }

    private synchronized void run(final boolean show) {
        if (animator != null) {
            // A cancelled ValueAnimator still calls its end listeners, so the earlier run's
            // onShown or onHidden fires before the new animator starts.
            animator.cancel();
        }
        // Hiding never sets the view gone; a subclass can do that in onHidden.
        if (show && view != null) {
            view.setVisibility(View.VISIBLE);
        }
        // Both getters must return non-null; the duration set here overrides any the subclass set.
        animator = show ? getShowAnimator() : getHideAnimator();
        animator.setDuration(getDuration());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                if (show) {
                    onShown();
                } else {
                    onHidden();
                }
            }
        });
        animator.start();
    }

    protected abstract long getDuration();

    protected abstract ValueAnimator getShowAnimator();

    protected abstract ValueAnimator getHideAnimator();

    protected void onShown() {
    }

    protected void onHidden() {
    }
}
