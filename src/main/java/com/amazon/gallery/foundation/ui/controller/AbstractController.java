package com.amazon.gallery.foundation.ui.controller;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.TweenType;
import com.amazon.gallery.foundation.anim.Tweener;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.ui.contextmenu.ContextMenu;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;

/**
 * Abstract implementation of <code>Controller</code>. Implements acquisition and
 * storage of main application working structures like <code>Context</code>
 * and <code>Layout</code>.
 */
public abstract class AbstractController implements Controller, Runnable {
    protected ScrollListener scrollListener;

    protected Layout layout;

    protected Context context;

    /**
     * translation: model translation
     * delta: used to pass delta as PointF
     * clientRect: used to avoid allocation of Rect
     */
    protected PointF translation = new PointF();
    protected PointF delta = new PointF();
    protected RectF clientRect = new RectF();

    /**
     * Bounce animation added ot the end of translation.
     */
    private static final int BOUNCE_OVERSCROLL_DURATION = 500;
    /**
     * A single animation instance is reused for every bounce, and isBouncingNow() reads its state.
     */
    private final BounceOverscrollAnimation currentBounceAnimation = new BounceOverscrollAnimation();

    /** Menu presenter.  */
    protected ContextMenu contextMenu;

    public final void setContextMenu(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }


    protected boolean isDragging = false;

    /** Velocity reported to the scroll listener along with the translation. */
    protected PointF velocityDistance = new PointF();


    /**
     * @return Center item in the current layout.
     */
    protected final HitTestResult getCenterItem() {
        return layout.hitTest(clientRect.centerX(), clientRect.centerY());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setLayout(Layout layout) {
        this.layout = layout;
        // clientRect is only captured here, so a later change to the layout's client rect is not
        // seen until setLayout is called again.
        layout.getClientRect(clientRect);
    }

    @Override
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }


    /**
     * @return <code>true</code> if context menu is visible.
     */
    protected final boolean isContextMenuVisible() {
        return contextMenu != null && contextMenu.visible;
    }

    //
    // Default implementation of <code>Controller</code>
    //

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
        // A long tap is consumed only when a menu exists and the hit test finds an item; otherwise
        // it returns false.
        if (contextMenu != null) {
            HitTestResult hitResult = layout.hitTest(x, y);
            if (hitResult != null) {
                contextMenu.showMenuForItem(hitResult.layoutItem, x, y, null);
                return true;
            }
        }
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
    public boolean onDrag(final float dx, final float dy) {
        // Drags are swallowed while the menu is open or a bounce is running: they return true but
        // translation does not move.
        if (!isContextMenuVisible()) {
            if (!isBouncingNow()) {
                isDragging = true;
                setTranslationDelta(dx, dy);
            }
        }

        return true;
    }

    @Override
    public boolean onDragFinished() {
        isDragging = false;
        return false;
    }

    @Override
    public boolean isDragging() {
        return isDragging;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        return false;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        // Requests a redraw after every touch release, even though the event is reported as
        // unhandled.
        RenderDecision.needsRender();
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

    @Override
    public int navigateTo(int direction, NavDirection navDirection) {
        return -1;
    }

    /**
     * Sets translation delta.
     *
     * @param deltaX X Delta in pixels.
     * @param deltaY Y Delta in pixels.
     */
    public void setTranslationDelta(float deltaX, float deltaY) {
        setTranslationDelta(deltaX, deltaY, false);
    }

    /**
     * @param deltaX X Delta in pixels.
     * @param deltaY Y Delta in pixels.
     * @param bounce Bounce overscroll on the edge.
     */
    public void setTranslationDelta(float deltaX, float deltaY, boolean bounce) {
        // The current translation is read first, because the layout applies the delta relative to
        // it.
        layout.getTranslation(translation);
        delta.set(deltaX, deltaY);

        Layout.Overscroll overscroll = layout.setTranslationDelta(translation, delta);

        // The translation is re-read after the layout applied the delta, so the listener gets the
        // resulting position rather than the pre-move one.
        layout.getTranslation(translation);
        if (null != scrollListener) {
            // A zero delta in both axes produces no scroll event.
            if (deltaX != 0 || deltaY != 0) {
                scrollListener.onScrollEvent(layout.getScrollDirection(),
                        deltaX, deltaY, velocityDistance.x, velocityDistance.y,
                        translation.x, translation.y);
            }
        }

        // The overscroll correction runs after listeners have been told about the move.
        correctOverscroll(overscroll, bounce);
    }

    /**
     * @param overscroll Result of {@link Layout#setTranslationDelta(PointF, PointF)}.
     * @param bounce     Correct overscroll using bounce animation.
     */
    protected void correctOverscroll(Layout.Overscroll overscroll, boolean bounce) {
        // A null overscroll means the move stayed in bounds. A bounce already in progress is not
        // restarted.
        if (overscroll != null && bounce && !isBouncingNow()) {
            bounceOverscroll(overscroll);
        }
    }

    /**
     * @return <code>true</code> if bounce animation is running at the moment.
     */
    protected final boolean isBouncingNow() {
        return !currentBounceAnimation.isStopped();
    }

    /**
     * Simple bounce animation which animates scroller to specified offset.
     *
     * @param overscroll Parameters of overscroll.
     */
    protected final void bounceOverscroll(Layout.Overscroll overscroll) {
        // The target is set before start() because every onUpdate tweens toward overscroll.edge.
        currentBounceAnimation.overscroll = overscroll;
        currentBounceAnimation.start();
    }

    /**
     * This method is called after bounce animation is done.
     */
    protected void onStopOverscrollBounce() {
    }

    /**
     * Bounce animation is added when a list of items is scrolled past its edge.
     * It animates the translation back to the edge along the scroll direction.
     */
    private final class BounceOverscrollAnimation extends AbstractAnim {
        Layout.Overscroll overscroll;
        private float lastValue;
        private float fixedAxisValue;
        private float startValue;
        private boolean notified;

        BounceOverscrollAnimation() {
            super(BOUNCE_OVERSCROLL_DURATION);
        }

        @Override
        public final void onStart() {
            layout.getTranslation(translation);
            // Only the scroll axis is animated; the other axis is frozen at its value when the
            // bounce starts.
            boolean test = layout.getScrollDirection() == ScrollDirection.HORIZONTAL;
            startValue = test ? translation.x : translation.y;
            fixedAxisValue = test ? translation.y : translation.x;
            // MAX_VALUE ensures the first frame can never pass the "moved less than 1" test.
            lastValue = Float.MAX_VALUE;
            notified = false;
        }

        @Override
        public final void onStop() {
            // The subclass hook runs before the final scroll event is sent.
            onStopOverscrollBounce();
            // This guarantees exactly one final scroll event per bounce, whether onUpdate sent it
            // early or not.
            if (!notified) {
                notifyScrollEvent();
            }
        }

        /**
         * The final event has zero deltas and zero velocity, and reports the translation as
         * already at the edge.
         */
        private void notifyScrollEvent() {
            if (scrollListener == null) {
                // Nothing to notify.
            } else if (layout.getScrollDirection() == ScrollDirection.HORIZONTAL) {
                scrollListener.onScrollEvent(ScrollDirection.HORIZONTAL,
                        0, 0, 0, 0, overscroll.edge, fixedAxisValue);
            } else {
                scrollListener.onScrollEvent(ScrollDirection.VERTICAL,
                        0, 0, 0, 0, fixedAxisValue, overscroll.edge);
            }
            notified = true;

        }

        @Override
        public final void onUpdate(long lastFrameTimeGap) {
            float value = Tweener.tweenValue(startValue, overscroll.edge, progress, TweenType.EASEOUT_CUBIC);
            // The final position is reported early once a frame moves less than 1 unit after half
            // the duration. Example: bouncing from 120 to edge 0, the listener hears 0 while the
            // last small frames are still drawing.
            if (Math.abs(lastValue - value) < 1f && !notified && progress > 0.5f) {
                notifyScrollEvent();
            }
            lastValue = value;
            if (layout.getScrollDirection() == ScrollDirection.HORIZONTAL) {
                layout.setTranslation(value, fixedAxisValue);
            } else {
                layout.setTranslation(fixedAxisValue, value);
            }
        }
    }
}
