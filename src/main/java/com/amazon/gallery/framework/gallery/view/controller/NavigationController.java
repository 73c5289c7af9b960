/*
 * Turns taps, pinches and key navigation on layout items into view transitions through the
 * ViewManager, and turns a two-finger tap into the activity's back action. What each gesture does
 * depends on the current layout's type. In other layouts a tap opens the hit item. In SINGLE and
 * ZOOM, taps are ignored, and touch-up, pinch or double tap go back or to the collection.
 * setLayout must run before gestures, since it also caches the client rect used for the mosaic
 * edge checks. viewManager is a public field that is assigned from outside.
 */
package com.amazon.gallery.framework.gallery.view.controller;

import android.app.Activity;
import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.controller.NoOpController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.DividerDrawable;
import com.amazon.gallery.framework.gallery.view.ViewManager;

/**
 * Translates click events on {@link LayoutItem LayoutItems} to {@link HitTestResult
 * HitTestResults} and instructs the {@link ViewManager} to transition to the relevant view.
 */
public final class NavigationController extends NoOpController implements Controller {
    final Activity activity;
    public ViewManager viewManager;
    /**
     * Filled by setLayout from the layout's client rect; only its width is read, by onTap.
     */
    protected RectF clientRect = new RectF();

    private Layout layout;

    public NavigationController(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTwoFingerTap() {
        // runOnUiThread runs the back action on the activity's UI thread, and true is returned
        // straight away without waiting for it.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                NavigationController.this.activity.onBackPressed();
            }
        });
        return true;
    }

    @Override
    public final boolean onPinch(float x1, float y1, float x2, float y2, float scale) {
        // Any pinch in SINGLE or ZOOM goes back, yet true is returned in every layout, even when
        // no navigation happened.
        final Layout current = this.layout;
        if (current.getType() == LayoutType.SINGLE || current.getType() == LayoutType.ZOOM) {
            this.viewManager.navigateBack();
        }
        return true;
    }

    @Override
    public final boolean onTap(final float x, final float y) {
        final Layout current = this.layout;
        boolean ret = false;
        // In MOSAIC, strips along the right and top edges 1.5 times the softkey bar size are
        // excluded. For example, with a width of 1080 and a bar size of 100, taps at x > 930 or y
        // < 150 are ignored. SINGLE and ZOOM taps are left to onTouchUp and onDoubleTap.
        if ((current != null)
            && !(current.getType() == LayoutType.MOSAIC && (x > (this.clientRect.width() - (this.layout.getSoftkeybarSize() * 1.5))))
            && !(current.getType() == LayoutType.MOSAIC && (y < (this.layout.getSoftkeybarSize() * 1.5)))
            && !(current.getType() == LayoutType.SINGLE)
            && !(current.getType() == LayoutType.ZOOM)) {
            ret = this.navigateToItemAt(current, x, y);
        }
        return ret;
    }

    @Override
    public final boolean onTouchUp(final float x, final float y) {
        final Layout current = this.layout;
        if (current != null) {
            if (current.getType() == LayoutType.SINGLE) {
                // In SINGLE, a touch-up opens the collection at the focused media item index and
                // consumes the event.
                this.viewManager.navigateToCollectionIndex(
                    this.viewManager.getViewDescriptor().focusedMediaItemIndex);
                return true;
            } else if (current.getType() == LayoutType.ZOOM) {
                // ZOOM goes back on touch-up but returns false, leaving the event unconsumed.
                this.viewManager.navigateBack();
                return false;
            }
        }
        return false;
    }

    @Override
    public final boolean onDoubleTap(final float x, final float y) {
        final Layout current = this.layout;
        if (current != null) {
            if (current.getType() == LayoutType.SINGLE) {
                // A double tap in SINGLE opens whatever item is under the finger, using the same
                // divider exclusion as a tap.
                return this.navigateToItemAt(current, x, y);
            }
            if (current.getType() == LayoutType.ZOOM) {
                this.viewManager.navigateBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Translates the coordinates into {@link HitTestResult} and hands it off to the ViewManager.
     *
     * @param layout the current Layout
     * @param x the x position on the screen in pixels
     * @param y the y position on the screen in pixels
     * @return true if the hit test result was handed off, false otherwise
     */
    private boolean navigateToItemAt(final Layout layout, final float x, final float y) {
        boolean ret = false;
        final HitTestResult hit = layout.hitTest(x, y);
        // Divider hits are skipped, so touching a divider returns false and leaves the view
        // unchanged.
        if ((hit != null) && !(hit.layoutItem instanceof DividerDrawable)) {
            this.viewManager.navigateTo(hit);
            ret = true;
        }
        return ret;
    }

    @Override
    public final int navigateTo(final int index, final NavDirection dir) {
        // Only ENTER acts, opening the item at the index with the same divider exclusion; every
        // other direction returns -1.
        if (dir == NavDirection.ENTER) {
            final LayoutItem item = this.layout.getItem(index);
            if ((item != null) && !(item instanceof DividerDrawable)) {
                this.viewManager.navigateTo(new HitTestResult(index, item));
                return index;
            }
        }
        return -1;
    }

    @Override
    public final void setLayout(final Layout layout) {
        this.layout = layout;
        // The client rect is refreshed on each layout change so the mosaic edge strips in onTap
        // match the new layout.
        this.layout.getClientRect(this.clientRect);
    }
}
