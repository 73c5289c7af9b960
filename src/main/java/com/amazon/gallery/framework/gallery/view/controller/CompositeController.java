/*
 * Fans out each Controller callback to a fixed array of child controllers in constructor order.
 * setLayout and setScrollListener reach every child. Each gesture and key event stops at the first
 * child that returns true, so earlier children take precedence and later ones never see an event
 * already consumed. navigateTo follows the same first-wins rule, with a non-negative index meaning
 * success. With an empty array every gesture returns false and navigateTo returns -1.
 */
package com.amazon.gallery.framework.gallery.view.controller;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.controller.ScrollListener;
import com.amazon.gallery.foundation.ui.layout.Layout;

public final class CompositeController implements Controller {
    /**
     * The varargs array is kept as given; its order sets which child gets first chance at each
     * event.
     */
    private final Controller[] controllers;

    public CompositeController(final Controller... controllers) {
        this.controllers = controllers;
    }

    @Override
    public final void setLayout(final Layout layout) {
        // Unlike the gesture methods, setup reaches every child with no early stop, so all
        // children share one layout.
        for (final Controller controller : controllers) {
            controller.setLayout(layout);
        }
    }

    @Override
    public final void setScrollListener(final ScrollListener scrollListener) {
        for (final Controller controller : controllers) {
            controller.setScrollListener(scrollListener);
        }
    }

    @Override
    public final boolean onTwoFingerTap() {
        // The result turns true as soon as one child consumes the gesture, and the break keeps the
        // remaining children from acting on it. For example, with children A then B where A
        // returns true, B.onTwoFingerTap is never called.
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onTwoFingerTap()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onDoubleTap(final float x, final float y) {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onDoubleTap(x, y)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onTap(final float x, final float y) {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onTap(x, y)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onLongTap(final float x, final float y) {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onLongTap(x, y)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onStartPinch(final float x1, final float y1, final float x2, final float y2) {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onStartPinch(x1, y1, x2, y2)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onPinch(final float x1, final float y1, final float x2, final float y2,
        final float s) {
        // Same first-wins rule as the other gestures, written as an early return instead of a flag
        // and break.
        for (final Controller controller : controllers) {
            if (controller.onPinch(x1, y1, x2, y2, s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onDrag(final float x, final float y) {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onDrag(x, y)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onDragFinished() {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onDragFinished()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean isDragging() {
        // Reports dragging if any child is dragging, stopping at the first that says so.
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.isDragging()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onFling(final float vx, final float vy) {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onFling(vx, vy)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onTouchDown(final float x, final float y) {
        // A child that consumes the touch-down hides it from later children, so they may see a
        // later touch-up without its matching touch-down.
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onTouchDown(x, y)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onTouchUp(final float x, final float y) {
        boolean ret = false;
        // As with touch-down, only children up to the first that returns true receive the
        // touch-up.
        for (final Controller controller : controllers) {
            if (controller.onTouchUp(x, y)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onKeyUp(final int code) {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onKeyUp(code)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final boolean onKeyDown(final int code) {
        boolean ret = false;
        for (final Controller controller : controllers) {
            if (controller.onKeyDown(code)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final int navigateTo(final int index, final NavDirection dir) {
        // Each child returns the index it moved to, or a negative value when it declined. The
        // first non-negative value wins: if the first child returns -1 and the second returns 5,
        // the result is 5 and no further child is asked.
        for (final Controller controller : controllers) {
            final int ret = controller.navigateTo(index, dir);
            if (ret >= 0) {
                return ret;
            }
        }
        // -1 signals that no child handled the navigation, including when the array is empty.
        return -1;
    }
}
