/*
 * Gives every Controller callback a do-nothing body: gesture callbacks return false, meaning not
 * handled, and navigateTo returns -1. Subclasses override only the gestures they want to claim.
 * setScrollListener, isDragging, onKeyUp and onKeyDown are final, so subclasses can't change them.
 */
package com.amazon.gallery.foundation.ui.controller;

import com.amazon.gallery.foundation.ui.layout.Layout;

/**
 * This class implements default implementation of methods of
 * {@link Controller}.
 * <p/>
 * In most cases this class should extended when it's necessary to disable
 * some features.
 */
public class NoOpController implements Controller {
	
    /**
     * The layout is ignored here; this one isn't final, so a subclass can keep it.
     */
    @Override
    public void setLayout(Layout layout) {}

    /**
     * Final and empty, so the listener is dropped and no subclass can receive scroll notifications
     * through this method.
     */
    @Override
    public final void setScrollListener(ScrollListener scrollListener) {}

    @Override
    public boolean onTwoFingerTap() {
        return false;
    }

    @Override
    public boolean onDoubleTap(final float x, final float y) {
        return false;
    }

    @Override
    public boolean onTap(final float x, final float y) {
        return false;
    }

    @Override
    public boolean onLongTap(final float x, final float y) {
        return false;
    }

    @Override
    public boolean onStartPinch(final float xA, final float yA, final float xB, final float yB) {
        return false;
    }

    @Override
    public boolean onPinch(final float xA, final float yA, final float xB, final float yB, final float newScale) {
        return false;
    }

    @Override
    public boolean onDrag(final float deltaX, final float deltaY) {
        return false;
    }

    @Override
    public boolean onDragFinished() {
        return false;
    }

    /**
     * Final, so dragging is never reported, even by a subclass that returns true from onDrag.
     */
    @Override
    public final boolean isDragging() {
        return false;
    }

    @Override
    public boolean onFling(float weightX, float weightY) { return false; }

    @Override
    public boolean onTouchDown(float x, float y) {
        return false;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        return false;
    }

    @Override
    public final boolean onKeyUp(int keyCode) {
        return false;
    }

    @Override
    public final boolean onKeyDown(int keyCode) {
        return false;
    }

    /**
     * Returns -1 and performs no navigation.
     */
    @Override
    public int navigateTo(int direction, NavDirection navDirection) {
        return -1;
    }
}
