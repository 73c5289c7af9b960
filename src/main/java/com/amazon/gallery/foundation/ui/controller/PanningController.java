package com.amazon.gallery.foundation.ui.controller;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.ViewConfiguration;

import com.amazon.gallery.foundation.gfx.TextureAsyncRunner;
import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.foundation.touch.gestures.velocity.ScrollFrictionModel;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutDirection;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.thread.NamedThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A controller that allows for panning with inertia.
 */
public class PanningController extends AbstractController implements Runnable {
    private static final String TAG = PanningController.class.getName();
    /**
     * A single scheduler thread is shared by every instance of this class.
     */
    private static ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(PanningController.TAG));

    private ScrollFrictionModel frictionModel;
    private float scrollFrictionFactor;
    private int highlightDelayMills = 225;
    private final PointF moveBy = new PointF();
    /**
     * Starts true so no completion event is reported before the first fling. onFling clears it,
     * and run sets it again after reporting once.
     */
    private volatile boolean scrollCompleteNotified = true;
    private boolean touchMoved = false;
    private volatile HitTestResult result = null;
    /**
     * The hit result is read when the menu hides, so the item from the most recent touch down
     * loses its highlight.
     */
    private final Runnable onContextMenuHide = new Runnable() {
        @Override
        public final void run() {

            // Remove highlight from context menu item if item was highlighted
            HitTestResult lastHit = PanningController.this.result;
            if (lastHit != null) {
                lastHit.layoutItem.setHighlight(false);
            }
        }
    };
    private final RectF preloadRect = new RectF();
    private final PointF preloadDistancePoint = new PointF();
    private final PointF preloadMovePoint = new PointF();
    /**
     * Starts true. onFling clears it, so the next halt (stop or bounce) preloads the visible items
     * exactly once.
     */
    private boolean hasPreloadedHalt = true;

    public PanningController() {
        this(ViewConfiguration.getScrollFriction());
    }

    public PanningController(float scrollFrictionFactor) {
        this.scrollFrictionFactor = scrollFrictionFactor;
    }

    @Override
    public final void setContext(Context context) {
        super.setContext(context);
        frictionModel = new ScrollFrictionModel(context, scrollFrictionFactor);
    }

    @Override
    public final void setLayout(Layout layout) {
        super.setLayout(layout);
        resetVelocity();
    }

    @Override
    public final boolean onLongTap(float x, float y) {

        boolean handled = false;

        if (contextMenu != null && this.result != null) {

            // Highlight item on long tap
            setHighlight(this.result, true);

            // Show context menu
            contextMenu.showMenuForItem(this.result.layoutItem, x, y, onContextMenuHide);
            handled = true;
        }

        return handled;
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        resetVelocity();
        touchMoved = false;
        // Kept for long tap and for clearing the highlight on move, touch up or menu hide.
        result = layout.hitTest(x, y);

        // DO NOT HIGHLIGHT ITEM ON TOUCH DOWN

        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        touchMoved = true;

        // Only remove highlight from item if context menu
        // was not shown and if there is result
        if (this.result != null && !isContextMenuVisible()) {
            setHighlight(this.result, false);
        }
        return super.onTouchUp(x, y);
    }

    @Override
    public final int navigateTo(int focusedIndex, NavDirection direction) {
        // Returns -1 to refuse ENTER, since focus is already inside this view.
        if (direction == NavDirection.ENTER) {
            // Don't enter this view if we simply want to enter any view (because we're already in it).
            return -1;
        }

        int nextIndex = focusedIndex;

        LayoutItem itemToUnfocus = layout.getItemSafe(focusedIndex);
        if (direction == NavDirection.IN) {
            Layout.setFocusSafe(itemToUnfocus, true);
        } else if (direction == NavDirection.OUT) {
            Layout.setFocusSafe(itemToUnfocus, false);
        } else {
            nextIndex = layout.getNextIndex(focusedIndex, direction);
            final LayoutItem itemToFocus = layout.getItemSafe(nextIndex);
            if (nextIndex != focusedIndex && itemToFocus != null) {
                Layout.setFocusSafe(itemToUnfocus, false);
                Layout.setFocusSafe(itemToFocus, true);
            } else {
                // Invalid nextIndex, staying with the currently focused index.
                nextIndex = focusedIndex;
            }
        }

        // Move the viewport to item in focus only if focus will change.
        if (nextIndex != focusedIndex) {
            final PointF delta = layout.getDeltaTranslationForNavigationTo(nextIndex);
            if (delta != null) {
                // Negated, so the viewport moves by the opposite of the layout's reported delta.
                setTranslationDelta(-delta.x, -delta.y, false);
            }
        }

        return nextIndex;
    }

    private static void setHighlight(final HitTestResult result, boolean highlight) {
        if (result != null) {
            DebugAssert.assertTrue(result.layoutItem != null, "Invalid HitTestResult");
            result.layoutItem.setHighlight(highlight);
        }
    }

    private void updateHighlight() {

        // Only remove highlight if context menu was
        // not shown because it needs to be removed
        // when context menu is removed which is
        // handled in context menu remove action
        if (!isContextMenuVisible()) {

            // Indicate that touch has moved too far so that
            // when context menu is closed by touch we can
            // decide if it is safe to remove highlight
            touchMoved = true;

            // Remove highlight from item on any drag or touch move
            setHighlight(this.result, false);
        }

    }

    @Override
    public final boolean onDrag(float x, float y) {

        updateHighlight();

        boolean result = super.onDrag(x, y);

        return result;
    }

    @Override
    public void run() {

        // If a bounce back is occurring attempt to halt the overscroll bounce.
        if (isBouncingNow())  {

            if (!hasPreloadedHalt) {
                preloadVisibleItems();
                hasPreloadedHalt = true;
            }
            // A bounce in progress cancels any remaining inertia.
            resetVelocity();
            return;
        }

        if (isStopped()) {

            // Report inertia complete scroll if not being dragged
            if ((scrollListener != null) && !scrollCompleteNotified && !isDragging) {
                // The completion event carries zero velocities and the layout's current
                // translation.
                layout.getTranslation(super.translation);
                scrollListener.onScrollEvent(
                    layout.getScrollDirection(),
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    super.translation.x,
                    super.translation.y);

                scrollCompleteNotified = true;
            }

            resetVelocity();
            if (!hasPreloadedHalt) {

                // Inertia complete, preload items.
                preloadVisibleItems();
                hasPreloadedHalt = true;
            }
            return;
        }

        // moveBy receives this frame's step derived from velocityDistance and is then applied as
        // the translation delta.
        this.frictionModel.applyFriction(super.velocityDistance, moveBy);

        // Checked after friction, so the frame that drops velocity below the threshold is passed
        // as the final step.
        boolean stopped = isStopped();
        setTranslationDelta(moveBy.x, moveBy.y, stopped);
    }

    @Override
    protected final void correctOverscroll(Layout.Overscroll overscroll, boolean isThrown) {
        super.correctOverscroll(overscroll, isThrown);

        // If front or back max scroll was reached while still moving, bounce back.
        // Don't interrupt the bounce if it's already in progress.
        if (overscroll != null && overscroll.isMax && !isStopped() && !isBouncingNow()) {
            bounceOverscroll(overscroll);
        }
    }

    @Override
    public final boolean onPinch(float cx, float cy, float pinchLastSpan, float pinchSpread, float pinchScale) {

        updateHighlight();

        return super.onPinch(cx, cy, pinchLastSpan, pinchSpread, pinchScale);
    }

    @Override
    public final boolean onFling(float velocityX, float velocityY) {

        // Flings are consumed without scrolling while a context menu is open.
        if (isContextMenuVisible()) {
            return true;
        }

        updateHighlight();

        ScrollFrictionModel.Direction directionFling =
            layout.getScrollDirection() == ScrollDirection.HORIZONTAL ?
            ScrollFrictionModel.Direction.HORIZONTAL :
            ScrollFrictionModel.Direction.VERTICAL;

        super.velocityDistance = frictionModel.calculateDistance(velocityX, velocityY, directionFling);

        scrollCompleteNotified = false;

        // velocity flung in primary axis direction
        float velocityPrimary = directionFling == ScrollFrictionModel.Direction.HORIZONTAL ? velocityX : velocityY;

        LayoutType currentLayoutType = layout.getType();
        // Only fast flings on GRID or MOSAIC layouts run the time-capped preload. Slower flings
        // rely on the preload at halt.
        if (Math.abs(velocityPrimary) > 5000.0f &&
            ((currentLayoutType == LayoutType.GRID) || (currentLayoutType == LayoutType.MOSAIC))) {

            float bouncedDistance =
                directionFling == ScrollFrictionModel.Direction.HORIZONTAL ?
                    super.velocityDistance.x :
                    super.velocityDistance.y;

            // Do not do the preload work uninterrupted for more than 75ms.
            // That way, when a fling is occurred the UI is not locked up, some of the images (
            // the ones that are going to be displayed) are guaranteed to be preloaded, and we
            // don't wait excessive amount of time to get any response from the app.
            final long startTimeMs = SystemClock.uptimeMillis();
            final long preloadRuntimeCapMs = 75;

            // Get the average time it takes to decode a single image in the background.
            final TextureAsyncRunner jobRunner = TextureLibrary.getInstance().getJobRunner();
            final int averageDecodeMs = jobRunner.getAverageDecodeMillis();

            final boolean isVertical = layout.getScrollDirection() == ScrollDirection.VERTICAL;
            // A non-positive distance means content moves toward later items.
            final LayoutDirection layoutDirection =
                (bouncedDistance <= 0) ?
                LayoutDirection.FORWARD :
                LayoutDirection.REVERSE;

            final LayoutType layoutType = layout.getType();
            bouncedDistance = Math.abs(bouncedDistance);
            // Preload the fling distance plus one screen along the scroll axis. For example, 3000
            // + 800 = 3800.
            final float desiredPreloadDistance = bouncedDistance + (isVertical ? clientRect.height() : clientRect.width());

            final int delta = layoutDirection == LayoutDirection.FORWARD ? 1 : -1;
            final int itemCount = layout.getItemCount();
            if (itemCount != 0) {
                // GRID skips ahead one item per 200 units of fling distance in the fling
                // direction. For example, 3000 / 200 = 15 items, clamped to 0..itemCount-1. Other
                // layouts start at the first visible item.
                int currIndex = Math.max(0, Math.min(itemCount-1, layout.getFirstVisibleItemIndex(layoutDirection) + (layoutType == LayoutType.GRID ? (int) (delta * bouncedDistance/200.f) : 0)));

                // Queued decodes are dropped first, so the time-capped loop below fills the queue
                // only with items along this fling.
                jobRunner.clearAll();

                final LayoutItem firstVisibleItem = layout.getItem(currIndex);
                if (firstVisibleItem != null) {
                    firstVisibleItem.getRect(preloadRect);

                    float currentDistance = Math.abs(isVertical ? preloadRect.top : preloadRect.left);
                    int itemsLoaded = 0;
                    float prevLocation = -1.0f;
                    boolean continuePreload = false;

                    while (currIndex >= 0 && currIndex < itemCount) {

                        // Don't spend too much time on the preloading.
                        if(SystemClock.uptimeMillis() - startTimeMs > preloadRuntimeCapMs){
                            break;
                        }

                        LayoutItem item = layout.getItem(currIndex);
                        if (item != null) {

                            item.getRect(preloadRect);

                            // Items without a placed rect are skipped.
                            if (preloadRect.top != -.5f || preloadRect.left != -.5f) {

                                float distance = Math.abs(Math.abs(isVertical ? preloadRect.top : preloadRect.left) - currentDistance);

                                // Check if preload distance is for quilted layout or physical
                                // layout has changed moving the projected preload range to
                                // load textures for different items.
                                if (layoutType == LayoutType.MOSAIC || distance != prevLocation) {
                                    if (distance > desiredPreloadDistance) {

                                        // Beyond the desired preload range.
                                        break;
                                    }

                                    // Estimate how far the fling scrolls while the pending
                                    // decodes run.
                                    float animateBy = 0;
                                    float locationDelta = distance;
                                    // Estimated time until this item's decode finishes, queued
                                    // behind those already requested. With 2 loaded and an average
                                    // of 20 ms, this is 3 * 20 = 60 ms.
                                    final float itemDecodeTime = (itemsLoaded+1)*averageDecodeMs;
                                    preloadDistancePoint.set(bouncedDistance, 0);
                                    float decodeTime = itemDecodeTime;

                                    // Simulates one 16.6 ms frame per pass while more than half a
                                    // frame remains. For 60 ms that is four frames: 60, 43.4,
                                    // 26.8, 10.2.
                                    while (decodeTime > 8.3f) {
                                        frictionModel.applyFriction(preloadDistancePoint, preloadMovePoint);
                                        animateBy += preloadMovePoint.x;
                                        decodeTime -= 16.6f;
                                    }

                                    // Preload only when the UI is approaching the next item.
                                    continuePreload = animateBy <= locationDelta;
                                }

                                prevLocation = distance;

                                if (continuePreload) {
                                    item.loadTexture(LayoutItem.LoadReason.NORMAL_LOAD);
                                    itemsLoaded++;
                                }
                            }
                        }

                        currIndex += delta;
                    }
                }

            }

            // Cleared even when nothing was preloaded, so the halt in run still preloads the
            // visible items.
            hasPreloadedHalt = false;
        }

        return true;
    }

    @Override
    protected final void onStopOverscrollBounce() {
        resetVelocity();
    }

    private boolean isStopped() {
        // Stopped once the summed absolute components fall below 1. For example, (0.6, 0.3) counts
        // as stopped.
        return Math.abs(super.velocityDistance.x) + Math.abs(super.velocityDistance.y) < 1.0f;
    }

    private void resetVelocity() {
        super.velocityDistance.set(0, 0);
    }

    @Override
    public final boolean onDragFinished() {
        super.onDragFinished();

        if (isStopped()) {
            // With no inertia left, a zero delta flagged as final lets the layout settle.
            setTranslationDelta(0, 0, true);
        }
        return false;
    }

    /**
     * Walks forward from the first visible item, loading textures until an unplaced item or one
     * beyond a client height away. Listeners are notified once if anything was loaded.
     */
    private void preloadVisibleItems() {

        final boolean isVlayout = layout.getScrollDirection() == ScrollDirection.VERTICAL;
        final int itemCount = layout.getItemCount();
        if (itemCount == 0) {
            return;
        }

        int idx = Math.max(0, Math.min(itemCount - 1, layout.getFirstVisibleItemIndex(LayoutDirection.FORWARD)));
        final LayoutItem firstVisibleItem = layout.getItem(idx);

        if (firstVisibleItem == null) {
            return;
        }

        firstVisibleItem.getRect(preloadRect);

        final float currentDistance = Math.abs(isVlayout ? preloadRect.top : preloadRect.left);
        boolean continuePreload = true;
        boolean wereTexturesLoaded = false;

        while (idx < itemCount && continuePreload) {
            LayoutItem item = layout.getItem(idx);
            if (item != null) {

                item.getRect(preloadRect);

                // Unlike the fling preload, an unplaced item ends the walk here.
                if (preloadRect.left == -.5f && preloadRect.top == -.5f) {
                    continuePreload = false;
                } else {
                    float distance = Math.abs(isVlayout ? preloadRect.top : preloadRect.left) - currentDistance;
                    if (distance > clientRect.height()) {
                        continuePreload = false;
                    } else {
                        item.loadTexture(LayoutItem.LoadReason.NORMAL_LOAD);
                        wereTexturesLoaded = true;
                    }
                }
            }
            idx++;
        }

        if (wereTexturesLoaded) {
            // Should notify so that we can re-render one more time after textures got loaded.
            layout.notifyVisibleItemsChanged();
        }

    }

}
