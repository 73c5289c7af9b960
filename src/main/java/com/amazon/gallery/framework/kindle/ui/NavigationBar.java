/*
 * Holds the bar's layout and view manager for subclasses, registers itself for view state changes,
 * and keeps the bar's right margin clear of the soft key bar in landscape.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.photos.R;

/**
 * The bar above the gallery. It listens to the view manager it is given; in landscape its right
 * edge clears the soft key bar.
 */
public class NavigationBar extends NoOpViewStateListener {
    protected final Activity activity;
    protected ViewGroup navBarLayout;
    protected ViewManager viewManager;

    public NavigationBar(final Activity activity) {
        this.activity = activity;
    }

    public void setNavBarLayout(final ViewGroup navBarLayout) {
        this.navBarLayout = navBarLayout;
        // The margin is set as soon as the layout arrives; after an orientation change
        // adjustRightMargin must be called again.
        adjustRightMargin();
    }

    public void setViewManager(final ViewManager viewManager) {
        this.viewManager = viewManager;
        viewManager.addViewStateListener(this);
    }

    public void adjustRightMargin() {
        if (navBarLayout != null && navBarLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) navBarLayout.getLayoutParams();
            // Landscape gives the soft key offset in pixels; any other orientation gives zero, so
            // the bar reaches the edge.
            params.rightMargin = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? activity.getResources().getDimensionPixelSize(R.dimen.SOFT_KEY_SIDE_OFFSET) : 0;
            // Setting the params back makes the layout apply the new margin.
            navBarLayout.setLayoutParams(params);
        }
    }
}
