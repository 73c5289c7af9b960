/*
 * Drives a view's alpha from channel 0 of a tween. Each callback stores the latest alpha and posts
 * a Runnable to the view, so the view changes on its UI thread rather than on the tween's thread.
 */
package com.amazon.photos.tween;

import android.view.View;

import java.util.List;

/**
 * Fades a view by the value of the tween's first channel, its alpha: the view shows while it
 * fades and is hidden once it has faded out.
 */
public class FadeTweenListener implements TweenListener {

    private final View view;
    /**
     * Volatile because the tween thread writes it and posted Runnables read it later, each using
     * the value current when it runs.
     */
    private volatile float alpha;

    public FadeTweenListener(final View view) {
        this.view = view;
    }

    @Override
    public void onBeginTween(final List<Channel> channels) {
        alpha = channels.get(0).getStartValue();
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(alpha);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onTween(final List<Channel> channels) {
        alpha = channels.get(0).getValue();
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(alpha);
            }
        });
    }

    @Override
    public void onEndTween() {
        view.post(new Runnable() {
            @Override
            public void run() {
                // Hides the view only on an exact 0, so a fade that ends above 0 leaves it
                // showing.
                if (alpha == 0.0f) {
                    view.setVisibility(View.GONE);
                }
            }
        });
    }
}
