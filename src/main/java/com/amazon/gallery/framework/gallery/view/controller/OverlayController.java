/*
 * Turns a tap on a layout item's overlay into a call to the subclass. onTap hit-tests the layout
 * and passes a hit on an item to onOverlayTap. Other gestures keep NoOpController's handling, and
 * setLayout must come before the first tap.
 */
package com.amazon.gallery.framework.gallery.view.controller;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.NoOpController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;

/**
 * Handles taps on the items of a layout whose overlay offers an action.
 */
public abstract class OverlayController extends NoOpController implements Controller {
    protected Layout layout;

    @Override
    public final void setLayout(Layout layout) {
        this.layout = layout;
    }

    @Override
    public final boolean onTap(float x, float y) {
        final HitTestResult hit = layout.hitTest(x, y);
        // A tap that misses every item returns false without calling the subclass.
        return hit != null && hit.layoutItem != null && onOverlayTap(hit);
    }

    /**
     * @return true if the tap was taken by the item's overlay
     */
    protected abstract boolean onOverlayTap(HitTestResult hit);
}
