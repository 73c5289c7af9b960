/*
 * Controls the focused item while it is zoomed. Touch down clears any fling and the moved flag.
 * Drags and pinches set moved and defer to the base class, and touch up returns moved, so a still
 * tap is left for others. A fling becomes a remaining distance through the ScrollFrictionModel,
 * which run spends frame by frame. Pinch limits run from fitting the client area up to four times
 * the focused rect.
 */
package com.amazon.gallery.framework.gallery.view.controller;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.touch.gestures.velocity.ScrollFrictionModel;
import com.amazon.gallery.foundation.ui.controller.AbstractZoomingController;
import com.amazon.gallery.foundation.ui.controller.zoom.PinchContext;
import com.amazon.gallery.foundation.utils.math.SizeF;
import com.amazon.gallery.framework.gallery.view.ViewNavigator;

/**
 * Controls a zoomed-in item: drags and flings pan it, pinches zoom it. Pinching it smaller than
 * the client area takes the view back to the single layout.
 */
public final class ZoomController extends AbstractZoomingController {
    private final float scrollFrictionFactor;
    private ScrollFrictionModel frictionModel;
    private final PointF moveBy = new PointF();
    private ViewNavigator viewNavigator;
    /**
     * Set when the finger panned or pinched since it went down, so that its release is this
     * controller's and not a tap that leaves the zoom.
     */
    private boolean moved;

    public ZoomController(float scrollFrictionFactor) {
        this.scrollFrictionFactor = scrollFrictionFactor;
    }

    @Override
    public final void setContext(Context context) {
        super.setContext(context);
        // The friction model needs a Context, so flings work only after setContext.
        frictionModel = new ScrollFrictionModel(context, scrollFrictionFactor);
    }

    public final void setViewNavigator(ViewNavigator viewNavigator) {
        this.viewNavigator = viewNavigator;
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        // A new touch stops any fling that is still running.
        velocityDistance.set(0, 0);
        moved = false;
        return false;
    }

    @Override
    public final boolean onDrag(float dx, float dy) {
        moved = true;
        return super.onDrag(dx, dy);
    }

    @Override
    public final boolean onPinch(float xA, float yA, float xB, float yB, float newScale) {
        moved = true;
        // When the base class rejects the pinch, the view navigates back. The pinch is reported as
        // handled either way.
        if (!super.onPinch(xA, yA, xB, yB, newScale) && viewNavigator != null) {
            viewNavigator.navigateBack();
        }
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        super.onTouchUp(x, y);
        // A fresh PinchContext is made so the next gesture does not carry this pinch's state.
        pinchContext = new PinchContext();
        return moved;
    }

    @Override
    public final boolean onFling(float velocityX, float velocityY) {
        velocityDistance = frictionModel.calculateDistance(velocityX, velocityY, ScrollFrictionModel.Direction.BOTH);
        return true;
    }

    /**
     * Called each frame by the renderer: moves the item on by what is left of the fling.
     */
    @Override
    public final void run() {
        if (isDragging || (velocityDistance.x == 0 && velocityDistance.y == 0)) {
            return;
        }
        ScrollFrictionModel.applyFriction(velocityDistance, moveBy);
        // Once a frame would move less than one pixel on both axes, the rest of the distance is
        // dropped and the fling ends. This last small step is still applied.
        if (Math.abs(moveBy.x) < 1 && Math.abs(moveBy.y) < 1) {
            velocityDistance.set(0, 0);
        }
        setTranslationDelta(moveBy.x, moveBy.y);
    }

    /**
     * The item may shrink until it fits the client area; below that the zoom ends.
     */
    @Override
    protected final void getMinFocusedSize(SizeF size) {
        final RectF rect = pinchContext.focusedRect;
        // The smaller of the two ratios fits the whole rect inside the client area. For example, a
        // 400x300 rect in a 1200x600 area gives min(3, 2) = 2, so the item is 800x600.
        final float fit = Math.min(clientRect.width() / rect.width(), clientRect.height() / rect.height());
        size.width = rect.width() * fit;
        size.height = rect.height() * fit;
    }

    @Override
    protected final void getMaxFocusedSize(SizeF size) {
        size.width = pinchContext.focusedRect.width() * 4f;
        size.height = pinchContext.focusedRect.height() * 4f;
    }
}
