/*
 * Base for chrome pieces over the photo view that redraw themselves from the view's state: onSetup
 * applies the state current at that moment, and each later change reaches updateUI through
 * onStateChanged. Subclasses share the root view, the state manager and a tweener that fades the
 * root view.
 */
package com.amazon.photos.display.views;

import android.content.Context;
import android.view.ViewGroup;

import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.state.SimpleStateChangeListener;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.tween.FadeTweenListener;
import com.amazon.photos.tween.Tweener;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * A piece of the chrome over the photo view, which follows the view's state and fades in and out
 * with its own tweener.
 */
public abstract class PhotoChrome extends SimpleStateChangeListener {

    /** The chrome's root view. */
    @NonNull
    protected final ViewGroup view;
    @NonNull
    protected final StateManager stateManager;
    /** Fades {@link #view}. */
    @NonNull
    protected final Tweener fadeTweener;

    protected PhotoChrome(@NonNull final Context context, @NonNull final ViewGroup view, @NonNull final StateManager stateManager) {
        this.view = view;
        this.stateManager = stateManager;
        // The tweener is built over a fade listener bound to the root view, so subclasses fade the
        // chrome by driving it.
        this.fadeTweener = new Tweener(new FadeTweenListener(view));
    }

    /**
     * Shows the chrome as the state needs it.
     */
    protected abstract void updateUI(ViewState state);

    /**
     * @return the padding that keeps content at the right clear of the soft key bar, which is at
     *         the right of the screen in landscape.
     */
    protected int getBaseRightPadding() {
        // In portrait the bar is not at the right, so no padding is added there.
        return DisplayMetrics.getOrientation() == DisplayMetrics.Orientation.LANDSCAPE ? DisplayMetrics.getSoftKeyBarSize() : 0;
    }

    @Override
    public void onStateChanged(final ViewState state) {
        updateUI(state);
    }

    @Override
    public void onSetup() {
        updateUI(stateManager.getCurrentState());
    }
}
