/*
 * Shows one item at a time and snaps between neighbours. Touch-up picks the item to centre, while
 * flings and left/right navigation step one index; all three go through animateToNext, which runs
 * a SingleLayoutSwipe to the horizontally centred translation, updates currentIndex and preloads
 * the item beyond it. While a pinch has focused an item, drags are ignored, and touch-up either
 * keeps the zoom or animates the item and its neighbours back to their pre-pinch rects. itemCount
 * is cached by setLayout, so every range check depends on setLayout having run first.
 */
package com.amazon.gallery.foundation.ui.controller;

import android.content.Context;
import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.controller.zoom.PinchContext;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutDirection;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutUtils;
import com.amazon.gallery.foundation.ui.transitions.SingleLayoutSwipe;
import com.amazon.gallery.foundation.ui.transitions.ZoomAnim;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.math.MathUtils;
import com.amazon.gallery.foundation.utils.math.SizeF;

public class SingleController extends AbstractZoomingController {
    private static final String TAG = SingleController.class.getName();

    private SingleLayoutSwipe transition;
    private final ZoomAnim zoomAnim = new ZoomAnim();
    private boolean isTouchActive;
    private boolean isCentered;
    /**
     * Item count cached by setLayout; inRange checks against this value, not the live layout
     * count.
     */
    private int itemCount;
    private int currentIndex;
    /**
     * Index that was current when the finger went down; -1 after keyboard navigation, which makes
     * onFling ignore flings until the next touch down.
     */
    private int indexOnTouchDown;

    public SingleController() {
        transition = new SingleLayoutSwipe();
        isTouchActive = false;
        isCentered = false;
        currentIndex  = 0;
        indexOnTouchDown = 0;
    }

    @Override
    public void run() {
    }

    @Override
    public final void setTranslationDelta(float dx, float dy) {
        // A pinch with a focused item owns the gesture, so drag translation is dropped until
        // touch-up replaces pinchContext.
        if (!this.pinchContext.hasFocused()) {

            if (!transition.isStopped()) {
                transition.stop();
            }

            super.setTranslationDelta(dx, dy);
            // Focus-lost is reported only once per centring, because isCentered is cleared right
            // after.
            if (scrollListener != null && isCentered) {
                scrollListener.onFocusLost(currentIndex);
            }

            isCentered = false;
        }
    }

    @Override
    public final boolean onTap(float x, float y) {
        return false;
    }

    @Override
    public final boolean isDragging() {
        // A running swipe animation counts as dragging, so callers treat the view as still moving
        // until it settles.
        return super.isDragging() || transition.isRunning();
    }

    @Override
    public int navigateTo(int focusedIndex, NavDirection direction) {

        // Re-setting indexOnTouchDown to indicate that
        // keyboard navigation has occured
        indexOnTouchDown = -1;

        switch (direction) {
            case IN:
                return currentIndex;
            case RIGHT:
                // animateToNext updates currentIndex before this returns it; an out-of-range step
                // gives -1.
                return animateToNext(currentIndex + 1) ? currentIndex : -1;
            case LEFT:
                return animateToNext(currentIndex - 1) ? currentIndex : -1;
            default:
                return super.navigateTo(focusedIndex, direction);
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        isTouchActive = true;

        // ALWAYS SET INDEX ON TOUCH DOWN
        indexOnTouchDown = currentIndex;

        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {

        boolean handled = true;

        if (pinchContext.hasFocused()) {
            final RectF newFocusRect = new RectF();
            pinchContext.focused.getRect(newFocusRect);

            // if the focused artifact has grown, leave it zoomed in.
            if (pinchContext.focusedRect.width() < newFocusRect.width()) {
                handled = false;
            } else if (pinchContext.focusedRect.width() * 0.65f < newFocusRect.width()) {
                // if the focused artifact has shrunk, zoom back to its original size.
                zoomAnim.setData(newFocusRect, pinchContext.focusedRect, pinchContext.focused);
                zoomAnim.start();

                if (pinchContext.hasLeft()) {
                    final ZoomAnim anim = new ZoomAnim();
                    final RectF newLeftRect = new RectF();
                    pinchContext.left.getRect(newLeftRect);
                    anim.setData(newLeftRect, pinchContext.leftRect, pinchContext.left);
                    anim.start();
                }

                if (pinchContext.hasRight()) {
                    final ZoomAnim anim = new ZoomAnim();
                    final RectF newRightRect = new RectF();
                    pinchContext.right.getRect(newRightRect);
                    anim.setData(newRightRect, pinchContext.rightRect, pinchContext.right);
                    anim.start();
                }

                layout.getTranslation(translation);
                transition.setData(translation.x, pinchContext.translation.x, layout, null, 0);
                transition.start();
            }
        } else {

            if (transition.isStopped()) {

                // normal operation
                isCentered = true;

                if (!clientRect.isEmpty()) {
                    // When currentIndex lies past the first item visible going forward, the view
                    // was dragged backwards, so the first visible item in reverse order is the
                    // starting candidate.
                    int target = layout.getFirstVisibleItemIndex(LayoutDirection.FORWARD);
                    if (currentIndex > target) {
                        target = layout.getFirstVisibleItemIndex(LayoutDirection.REVERSE);
                    }

                    // A neighbour that has come far enough on screen wins over the candidate; the
                    // next item is checked before the previous.
                    if (shouldCenterOn(target + 1, target)) {
                        target = target + 1;
                    } else if (shouldCenterOn(target - 1, target)) {
                        target = target - 1;
                    }

                    if (transition.isStopped()) {
                        // Forced, so a snap back to the same index still animates instead of
                        // returning early.
                        animateToNext(target, true);
                    }
                }
            }
        }

        isTouchActive = false;
        // A fresh context ends any pinch, so the next drag is no longer blocked by
        // setTranslationDelta.
        this.pinchContext = new PinchContext();
        return handled;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public final boolean onTwoFingerTap() {
        return false;
    }

    @Override
    public final boolean onFling(float velocityX, float velocityY) {
        // Steps are taken from the touch-down index, so one gesture moves at most one item even if
        // currentIndex changed during the drag.
        int target = indexOnTouchDown;

        // Only proceed when no context menu is visible and the
        // touch-down index is valid.
        if((this.contextMenu == null || !this.contextMenu.visible) && (target >= 0)) {

            // Positive velocity means the finger moved right, which reveals the previous item;
            // magnitudes up to 1000 leave the target unchanged and return false.
            if (velocityX > 1000.0f && currentIndex > 0) {
                target = indexOnTouchDown - 1;
            } else if (velocityX < -1000.0f && currentIndex < layout.getItemCount() - 1) {
                target = indexOnTouchDown + 1;
            }

            boolean animate = target != indexOnTouchDown;
            if (animate) {
                isCentered = true;
                animateToNext(target);
            }

            return animate;
        }

        return false;
    }

    /**
     * Decides whether target has entered the screen enough to centre on it, coming from current.
     * Example with a 1000-pixel client width: a next item whose left edge is at 900 passes (900 <
     * 950), at 970 it fails. Items whose screen width or height is about 1 never qualify.
     */
    private boolean shouldCenterOn(int target, int current) {
        boolean center = true;

        if (target < 0 || target >= layout.getItemCount()) {
            return false;
        }

        final RectF targetRect = new RectF();
        final RectF targetScreenRect = new RectF();
        final LayoutItem item = layout.getItem(target);
        if (item != null) {
            item.getRect(targetRect);
            LayoutUtils.screenFromLayout(layout, targetRect, targetScreenRect);

            if (MathUtils.floatEquals(targetScreenRect.width(), 1, 0.1f) ||
                MathUtils.floatEquals(targetScreenRect.height(), 1, 0.1f) ||
                !((current > target && (targetScreenRect.right > clientRect.width() * 0.05f)) ||
                (current < target && (targetScreenRect.left < clientRect.width() * 0.95f)))) {
                center = false;
            }
        } else {
            center = false;
            DebugAssert.assertMsg("item is null");
        }

        return center;
    }

    private synchronized boolean animateToNext(int target) {
        return animateToNext(target, false);
    }

    /**
     * Returns false only for an out-of-range target; otherwise true, even when no animation is
     * started.
     */
    private synchronized boolean animateToNext(int target, boolean force) {
        if (!inRange(target)) {
            return false;
        } else if (!force && currentIndex == target && currentIndex != 0 && currentIndex != itemCount - 1) {
            return true;
        }

        final LayoutItem item = layout.getItem(target);
        final RectF nextItemRect = new RectF();

        if (item != null) {
            item.getRect(nextItemRect);
        } else {
            DebugAssert.assertMsg("nextItem is null");
        }

        // This centers the image horizontally.
        final float toX = -nextItemRect.left + (clientRect.width() - nextItemRect.width()) / 2f;

        if (!transition.isStopped()) {
            transition.stop();
        }

        layout.getTranslation(translation);
        // Within 5 pixels of the target nothing animates and currentIndex is left unchanged.
        if (!MathUtils.floatEquals(translation.x, toX, 5.0f)) {
            transition.setData(translation.x, toX, layout, scrollListener, target);
            transition.start();
            // 2 * target - currentIndex is the item one further in the direction of travel, e.g.
            // moving from 3 to 4 preloads 5; it must run before currentIndex is overwritten.
            preload(target - currentIndex + target);
            currentIndex = target;
        }

        return true;
    }

    private boolean inRange(int target) {
        return target >= 0 && target < itemCount;
    }

    @Override
    public final void setLayout(Layout layout) {
        super.setLayout(layout);

        currentIndex = layout.getFirstVisibleItemIndex(LayoutDirection.FORWARD);
        // With no visible item the method stops early and itemCount keeps its previous value.
        if (currentIndex == -1) {
            return;
        } else {
            itemCount = layout.getItemCount();
        }

        if (inRange(currentIndex)) {
            final LayoutItem item = this.layout.getItem(currentIndex);
            if (item != null) {
                // The visible item loads normally, while its two neighbours load as preloads.
                item.loadTexture(LayoutItem.LoadReason.NORMAL_LOAD);
            }
        }

        preload(currentIndex + 1);
        preload(currentIndex - 1);
    }

    private void preload(int target) {
        if (inRange(target)) {
            final LayoutItem item = layout.getItem(target);
            if (item != null) {
                item.loadTexture(LayoutItem.LoadReason.FOR_PRELOAD);
            }
        }
    }

    @Override
    protected final void getMinFocusedSize(SizeF size) {
        // 0.65 matches the threshold in onTouchUp, measured against the rect captured at pinch
        // start.
        size.width = this.pinchContext.focusedRect.width() * 0.65f;
        size.height = this.pinchContext.focusedRect.height() * 0.65f;
    }

    @Override
    protected final void getMaxFocusedSize(SizeF size) {
        // A focused item may grow to four times its pre-pinch size.
        size.width = this.pinchContext.focusedRect.width() * 4f;
        size.height = this.pinchContext.focusedRect.height() * 4f;
    }

    @Override
    public final void setContext(final Context c) {
        super.setContext(c);
    }

    @Override
    public final void setScrollListener(final ScrollListener scrollListener) {
        super.setScrollListener(scrollListener);
    }

}
