package com.amazon.gallery.foundation.ui.layout;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.ui.controller.NavDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A Layout defines the process of constructing the layout elements and as well
 * as the process used by the scroll thread to keep the state of the layout
 * up to date with the requests of the main thread.
 */
public abstract class Layout {
    /**
     * Besides spacing, this is the default attach offset in calculateItemOffset and, doubled, the
     * probe distance in getNextIndex.
     */
    protected int padding;
    protected RectF clientRect;
    /**
     * Scratch rect reused by setCoordinatesTranslation. It holds the client rect in layout space,
     * possibly widened by the softkey bar size.
     */
    protected RectF adjustedClientRect = new RectF();
    protected RectF viewRect;
    protected RectF layoutBounds;
    protected LayoutItemList layoutItems;
    protected LayoutThread layoutThread;
    protected LayoutChangeListener layoutChangeListener;

    /**
     * Scroll direction.
     */
    protected ScrollDirection scrollDirection = ScrollDirection.HORIZONTAL;

    /**
     * Amount of allowed overscroll past an edge (only used when that edge is reported as around).
     */
    protected float allowedOverscroll = 0;

    protected float softkeyBarSize = 0;

    /**
     * Set after the first addition. Later calls to addSoftkeyBarSize leave layoutBounds unchanged.
     * While true, setCoordinatesTranslation may widen the client rect by the bar size.
     */
    private boolean softkeyBarSizeAdded = false;

    public interface LayoutChangeListener {
    }

    /**
     * Lays out all layout items, sets up the layout bounds and commits the items.
     */
    public void layout() {
        // Bounds cover every item, not just the visible ones, so the scroll limits span the whole
        // content.
        setupLayoutBounds();
        layoutItems.commit();
    }

    public void layout(final int position) {
        // 0.5 lines up the item's midpoint with the view's midpoint, shifted by
        // getAttachPointPadding.
        layout(position, 0.5f);
    }

    public void layout(final int position, final float relativePositionInView) {
        // Bounds must exist before bringToView, because the new translation is clamped against
        // layoutBounds.
        setupLayoutBounds();
        bringToView(position, relativePositionInView);
        layoutItems.commit();
    }

    public void ensureLayout() {
    }

    /**
     * Starting from the client rect keeps the bounds at least view-sized. RectF.union ignores an
     * empty rect, so an empty list leaves the bounds equal to the client rect.
     */
    private void setupLayoutBounds() {
        layoutBounds = new RectF(clientRect);
        final RectF layoutRect = layout(0, layoutItems.getItemCount());
        layoutBounds.union(layoutRect);
        addSoftkeyBarSize();
    }

    /**
     * Extends the far edge along the scroll axis, so scrolling can reach softkeyBarSize past the
     * last item.
     */
    protected final void addSoftkeyBarSize() {
        if (!softkeyBarSizeAdded) {
            if (scrollDirection == ScrollDirection.HORIZONTAL) {
                layoutBounds.right += softkeyBarSize;
            } else {
                layoutBounds.bottom += softkeyBarSize;
            }
            softkeyBarSizeAdded = true;
        }
    }

    /**
     * Layout the items between start inclusive and end non-inclusive. These are indicies into
     * the LayoutItemList associated with the layout.
     *
     * @param start the index of the first item to be included in the layout
     * @param end   the index after last item to be include in the layout
     * @return the bounding box
     */
    protected abstract RectF layout(final int start, final int end);

    public void bringToView(final int position, final float relativePositionInView) {
        bringToView(layoutItems.getItem(position), relativePositionInView);
    }

    public final LayoutItem getItem(final int index) {
        return layoutItems.getItem(index);
    }

    public final int getItemCount() {
        return (layoutItems.getItemCount());
    }

    /**
     * Retrieves information about the item under the given client area point
     * point is the actual position of the client relative to window
     */
    public final HitTestResult hitTest(final float x, final float y) {
        final PointF touchPoint = layoutItems.viewCoordToLayoutCoord(x, y);
        // A one-element array lets the visitor hand back the hit. It stays null when no visible
        // item contains the point.
        final HitTestResult[] result = new HitTestResult[1];
        this.visitVisibleLayoutItems(new VisibleLayoutItemVisitor() {
            @Override
            public final boolean visit(final LayoutItem item, final int currentIndex) {
                // visitorRect holds this item's rect; visitVisibleLayoutItems fills it on the same
                // thread just before calling visit. Returning true stops at the first hit in
                // committed order.
                if (visitorRect.get().contains(touchPoint.x, touchPoint.y)) {
                    result[0] = new HitTestResult(touchPoint.x, touchPoint.y, currentIndex, item);
                    return true;
                }
                return false;
            }
        });
        return result[0];
    }

    private PointF checkDirectionPoint = new PointF();

    /**
     * Sets the translation of the layout. The layout thread is asked to lay out
     * items in the direction of the movement, then the translation is applied
     * within the layout bounds.
     *
     * @param x horizontal translation.
     * @param y vertical translation.
     * @return the overscroll state, or null if no edge was reached.
     */
    public final Overscroll setTranslation(final float x, final float y) {
        // FORWARD when the new value is at or below the current one along the scroll axis. For
        // example, x going from 100 to 80 is FORWARD.
        getTranslation(this.checkDirectionPoint);
        LayoutDirection fromStart;
        if (this.scrollDirection == ScrollDirection.HORIZONTAL) {
            fromStart = x <= this.checkDirectionPoint.x ? LayoutDirection.FORWARD : LayoutDirection.REVERSE;
        } else {
            fromStart = y <= this.checkDirectionPoint.y ? LayoutDirection.FORWARD : LayoutDirection.REVERSE;
        }
        // The layout thread gets the raw target. Only the applied translation below is clamped,
        // against layoutBounds, with no centring adjustment.
        layoutThread.process(this, x, y, fromStart);
        return setCoordinatesTranslation(x, y, layoutBounds);
    }

    public final Overscroll setTranslationDelta(final PointF touchPoint, final PointF delta) {
        // Converts delta in place, so the caller's PointF is changed.
        layoutItems.viewShiftToLayoutShift(delta);
        final Overscroll overscroll = setTranslation(touchPoint.x + delta.x, touchPoint.y + delta.y);
        return overscroll;
    }

    /**
     * Calculates the needed delta translation in order to navigate to the given image.  (Find
     * new translation Point.)
     *
     * @param position The position we are looking for.
     * @return A point corresponding to the needed translation to view the given image, or null
     * if not found
     */
    public final PointF getDeltaTranslationForNavigationTo(final int position) {
        // Gives (0,0) when the target already lies inside the view. Only one axis is set, checked
        // in the order right, bottom, left, top. For example, target right 1100 and view right
        // 1000 give x = 100.
        final LayoutItem targetItem = getItemSafe(position);
        PointF returnPoint = null;
        if (targetItem != null) {
            final RectF clientRect = new RectF();
            this.layoutItems.viewRectToLayoutRect(this.clientRect, clientRect);
            final RectF targetRect = new RectF();
            targetItem.getRect(targetRect);
            final PointF currentTranslation = new PointF();
            getTranslation(currentTranslation);
            // Shifting by the negated translation puts the view in the same space as the item
            // rects.
            clientRect.offset(-currentTranslation.x, -currentTranslation.y);
            returnPoint = new PointF(0, 0);
            if (targetRect.right > clientRect.right) {
                returnPoint.x = targetRect.right - clientRect.right;
            } else if (targetRect.bottom > clientRect.bottom) {
                returnPoint.y = targetRect.bottom - clientRect.bottom;
            } else if (targetRect.left < clientRect.left) {
                returnPoint.x = targetRect.left - clientRect.left;
            } else if (targetRect.top < clientRect.top) {
                returnPoint.y = targetRect.top - clientRect.top;
            }
        }
        return returnPoint;
    }

    public static void setFocusSafe(final LayoutItem layoutItem, final boolean focus) {
        if (layoutItem != null) {
            layoutItem.setFocus(focus);
        }
    }

    public final LayoutItem getItemSafe(final int position) {
        // Returns null for any out-of-range index, including negative ones.
        return (position >= 0 && position < getItemCount()) ? getItem(position) : null;
    }

    /**
     * IN, OUT, a missing current item, or no item at the probe point all return itemIndex
     * unchanged.
     */
    public int getNextIndex(final int itemIndex, final NavDirection direction) {
        int result = itemIndex;
        switch (direction) {
            case IN:
            case OUT: {
                break;
            }
            default: {
                // The next item is found by probing the layout at a point just beyond the
                // current item's edge, searching the items near the current index.
                final LayoutItem curLayoutItem = getItemSafe(itemIndex);
                if (curLayoutItem != null) {
                    final RectF curThumb = new RectF();
                    curLayoutItem.getRect(curThumb);
                    final float centerX = curThumb.centerX();
                    final float centerY = curThumb.centerY();
                    float nextX = centerX;
                    float nextY = centerY;
                    // Example: with item (0,0,100,100), padding 4 and RIGHT, the probe point is
                    // (108, 42).
                    final float separation = this.padding * 2;
                    switch (direction) {
                        case LEFT: {
                            nextX = curThumb.left - separation;
                            nextY = curThumb.centerY() + separation;
                            break;
                        }
                        case RIGHT: {
                            nextX = curThumb.right + separation;
                            nextY = curThumb.centerY() - separation;
                            break;
                        }
                        case UP: {
                            nextY = curThumb.top - separation;
                            nextX = curThumb.centerX() + separation;
                            break;
                        }
                        case DOWN: {
                            nextY = curThumb.bottom + separation;
                            nextX = curThumb.centerX() - separation;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RectF candidateThumb = new RectF();
                    // Searches only items within 10 of itemIndex (at most 21), clamped to the
                    // list. The lowest matching index wins.
                    for (int i = Math.max(0, itemIndex - 10), N = Math.min(this.layoutItems.getItemCount(),
                            (itemIndex + 10) + 1); i < N; ++i) {
                        final LayoutItem candidateLayoutItem = this.layoutItems.getItem(i);
                        if (candidateLayoutItem != null) {
                            candidateLayoutItem.getRect(candidateThumb);
                            if (candidateThumb.contains(nextX, nextY)) {
                                result = i;
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Resets the layout thread and triggers it again with the current translation.
     */
    public final void fakeTranslation() {
        this.layoutThread.reset();
        final PointF curTranslation = new PointF();
        this.layoutItems.getTranslation(curTranslation);
        // BOTH, because there is no movement to infer a direction from.
        layoutThread.process(this, curTranslation.x, curTranslation.y, LayoutDirection.BOTH);
    }

    /**
     * Initializes the start scroll position to the origin.
     */
    public void initTranslation() {
        // Items are laid out for the origin first. The applied value is still clamped to
        // layoutBounds, so the bounds must already be set.
        layoutTranslation(0, 0, LayoutDirection.FORWARD);
        setCoordinatesTranslation(0, 0, layoutBounds);
    }

    /**
     * Per-thread scratch buffers, so visits from different threads do not share them. A visitor
     * must not keep the rect past its visit call, because the next item overwrites it.
     */
    final ThreadLocal<RectF> visitorRect = new ThreadLocal<RectF>() {
        @Override
        protected final RectF initialValue() {
            return new RectF();
        }
    };

    private final ThreadLocal<RectF> visitorViewport = new ThreadLocal<RectF>() {
        @Override
        protected final RectF initialValue() {
            return new RectF();
        }
    };

    private final ThreadLocal<PointF> visitorTranslation = new ThreadLocal<PointF>() {
        @Override
        protected final PointF initialValue() {
            return new PointF();
        }
    };

    public interface VisibleLayoutItemVisitor {
        boolean visit(LayoutItem layoutItem, int currentIndex);
    }

    /**
     * Visits only committed items that intersect the viewport, in committed order, and stops when
     * visit returns true.
     */
    public final void visitVisibleLayoutItems(final VisibleLayoutItemVisitor visitor) {
        final RectF rect = this.visitorRect.get();
        final PointF curTranslation = this.visitorTranslation.get();
        this.layoutItems.getTranslation(curTranslation);
        final RectF viewport = this.visitorViewport.get();
        this.layoutItems.viewRectToLayoutRect(this.clientRect, viewport);
        // The view rect in layout space, moved by the negated translation to match the
        // untranslated item rects.
        viewport.offset(-curTranslation.x, -curTranslation.y);
        final Pair<List<Integer>, List<LayoutItem>> layoutItems = this.layoutItems.getCommittedItems();
        final List<Integer> positions = layoutItems.first;
        final List<LayoutItem> items = layoutItems.second;
        for (int i = 0; i < items.size(); ++i) {
            final LayoutItem item = items.get(i);
            item.getRect(rect);
            // RectF.intersects is strict, so items that only touch the viewport edge are skipped.
            if (RectF.intersects(viewport, rect) && visitor.visit(item, positions.get(i))) {
                break;
            }
        }
    }

    public final List<HitTestResult> getVisibleLayoutItems() {
        final List<HitTestResult> visibleLayoutItems = new ArrayList<HitTestResult>();
        this.visitVisibleLayoutItems(new VisibleLayoutItemVisitor() {
            @Override
            public final boolean visit(final LayoutItem layoutItem, final int currentIndex) {
                visibleLayoutItems.add(new HitTestResult(currentIndex, layoutItem));
                return false;
            }
        });
        return visibleLayoutItems;
    }

    /**
     * Sets the translation within the given bounds. Bounds smaller than the
     * client rect are first grown around their center to the client rect size.
     *
     * @param worldBounds bounds of all the commited layout items
     */
    public final Overscroll setTranslation(final float x, final float y, final RectF worldBounds) {
        // Adjust height so that elements are centered if too short to be centered w/o adjustment
        final float worldBoundsHeight = worldBounds.height();
        final float worldBoundsWidth = worldBounds.width();
        // worldBounds is changed in place. For example, height 600 in a 1000-high client grows top
        // and bottom by 200 each.
        if (worldBoundsHeight < this.clientRect.height()) {
            final float adjust = (this.clientRect.height() - worldBoundsHeight) / 2.0f;
            worldBounds.top -= adjust;
            worldBounds.bottom += adjust;
        }

        if (worldBounds.width() < this.clientRect.width()) {
            final float adjust = (this.clientRect.width() - worldBoundsWidth) / 2.0f;
            worldBounds.left -= adjust;
            worldBounds.right += adjust;
        }
        return setCoordinatesTranslation(x, y, worldBounds);
    }

    public final void setTranslation(final PointF worldTranslation) {
        setTranslation(worldTranslation.x, worldTranslation.y);
    }

    public final void getTranslation(final PointF worldTranslation) {
        this.layoutItems.getTranslation(worldTranslation);
    }

    public final void getClientRect(final RectF r) {
        r.set(this.clientRect);
    }

    /**
     * Reports all four edges as present; subclasses may report fewer.
     */
    public void getLayoutBounds(final RectF layoutBounds, final Set<LayoutEdge> result) {
        layoutBounds.set(this.layoutBounds);
        result.add(LayoutEdge.TOP);
        result.add(LayoutEdge.BOTTOM);
        result.add(LayoutEdge.LEFT);
        result.add(LayoutEdge.RIGHT);
    }

    public final float getSoftkeybarSize() {
        return this.softkeyBarSize;
    }

    /**
     * Returns the direction of the scroll logic.
     */
    public final ScrollDirection getScrollDirection() {
        return this.scrollDirection;
    }

    public int getFirstVisibleItemIndex(final LayoutDirection direction) {
        // FORWARD or BOTH stops at the first visible item; other directions run through and keep
        // the last one. The result is -1 when nothing is visible.
        final boolean useFirstIndex = (direction == LayoutDirection.FORWARD || direction == LayoutDirection.BOTH);
        final int[] index = new int[]{-1};
        this.visitVisibleLayoutItems(new VisibleLayoutItemVisitor() {
            @Override
            public final boolean visit(final LayoutItem layoutItem, final int currentIndex) {
                index[0] = currentIndex;
                return useFirstIndex;
            }
        });
        return index[0];
    }

    private Overscroll setCoordinatesTranslation(final float x, final float y, final RectF worldBounds) {
        // Uses allowedOverscroll. bringToView calls the four-argument form with 0 instead.
        return setCoordinatesTranslation(x, y, worldBounds, allowedOverscroll);
    }

    /**
     * Sets the translation to x and y. Along the scroll direction the value may pass an edge of
     * the worldBounds by at most the given overscroll; across the scroll direction it is clamped
     * to the bounds.
     *
     * @param x           The horizontal translation.
     * @param y           The vertical translation.
     * @param worldBounds A rectangle wrapping all of the content.
     * @param overscroll  The allowed overscroll past an edge.
     * @return The reached edge and whether the overscroll limit was hit, or null if no edge was passed.
     */
    private Overscroll setCoordinatesTranslation(final float x, final float y, final RectF worldBounds, final float overscroll) {
        this.layoutItems.viewRectToLayoutRect(this.clientRect, this.adjustedClientRect);
        // Picks the axis by the client rect's shape, not by scrollDirection. When the bounds
        // exactly equal the client size plus the bar, the bar's extra space is not scrollable. For
        // example, client width 1000, bar 48 and bounds 1048 give boundRight 0 rather than -48.
        if (this.softkeyBarSizeAdded) {
            if (this.clientRect.width() > this.clientRect.height()) {
                if (worldBounds.width() - this.softkeyBarSize == this.clientRect.width()) {
                    this.adjustedClientRect.right += this.softkeyBarSize;
                }
            } else {
                if (worldBounds.height() - this.softkeyBarSize == this.clientRect.height()) {
                    this.adjustedClientRect.bottom += this.softkeyBarSize;
                }
            }
        }

        // Translation limits. For example, client 0..1000 and bounds 0..3000 allow x in [-2000,
        // 0].
        final float boundRight = this.adjustedClientRect.right - worldBounds.right;
        final float boundLeft = this.adjustedClientRect.left - worldBounds.left;
        final float boundBottom = this.adjustedClientRect.bottom - worldBounds.bottom;
        final float boundTop = this.adjustedClientRect.top - worldBounds.top;
        Overscroll result = null;
        float resultX = x;
        float resultY = y;

        if (this.scrollDirection == ScrollDirection.VERTICAL) {
            // The far edge is checked first. Past an edge the value may go at most overscroll
            // further, and isMax reports hitting that cap. Inside the bounds the result stays
            // null.
            if (y < boundBottom && hasFartherEdgeAround()) {
                if (y < boundBottom - overscroll) {
                    resultY = boundBottom - overscroll;
                    result = new Overscroll(boundBottom, true);
                } else {
                    result = new Overscroll(boundBottom, false);
                }
            } else if (y > boundTop && hasNearestEdgeAround()) {
                if (y > boundTop + overscroll) {
                    resultY = boundTop + overscroll;
                    result = new Overscroll(boundTop, true);
                } else {
                    result = new Overscroll(boundTop, false);
                }
            }
            // Across the scroll axis the value is clamped hard, with no overscroll.
            resultX = correctOrthogonalDirection(x, boundRight, boundLeft);
        } else {
            if (x < boundRight && hasFartherEdgeAround()) {
                if (x < boundRight - overscroll) {
                    resultX = boundRight - overscroll;
                    result = new Overscroll(boundRight, true);
                } else {
                    result = new Overscroll(boundRight, false);
                }
            } else if (x > boundLeft && hasNearestEdgeAround()) {
                if (x > boundLeft + overscroll) {
                    resultX = boundLeft + overscroll;
                    result = new Overscroll(boundLeft, true);
                } else {
                    result = new Overscroll(boundLeft, false);
                }
            }
            resultY = correctOrthogonalDirection(y, boundBottom, boundTop);
        }

        this.layoutItems.setTranslation(resultX, resultY);
        RenderDecision.needsRender();
        return result;
    }

    private static float correctOrthogonalDirection(final float value, final float boundRight, final float boundLeft) {
        // Parameter names follow the horizontal case; for y, callers pass the bottom and top
        // bounds. The upper limit is checked first.
        return value > boundLeft ? boundLeft : (value < boundRight ? boundRight : value);
    }

    protected int getAttachPointPadding() {
        return padding;
    }

    /**
     * A null item does nothing. Overscroll is 0, so an item near an end stops at the bound rather
     * than reaching its requested spot.
     */
    protected final void bringToView(final LayoutItem item, final float relativePositionInView) {
        if (item != null) {
            PointF offest = calculateItemOffset(item, relativePositionInView);
            setCoordinatesTranslation(offest.x, offest.y, layoutBounds, 0);
        }
    }

    /**
     * Moves only the scroll axis, so the point at relativePositionInView along the item lands on
     * the same relative point of the view plus getAttachPointPadding. For example, with
     * translation 0, view 0..1000, item left 2500 width 200, 0.5 and padding 0: vline is 500 and x
     * is -2100.
     */
    public final PointF calculateItemOffset(final LayoutItem item, final float relativePositionInView) {
        final PointF currentTranslation = new PointF();
        this.layoutItems.getTranslation(currentTranslation);
        final RectF rc = new RectF(this.clientRect);
        rc.offset(-currentTranslation.x, -currentTranslation.y);
        final RectF rcItem = new RectF();
        item.getRect(rcItem);
        PointF offset = new PointF(currentTranslation.x, currentTranslation.y);
        if (this.scrollDirection == ScrollDirection.HORIZONTAL) {
            final float vline = rc.left + rc.width() * relativePositionInView + getAttachPointPadding();
            offset.x -= (rcItem.left + rcItem.width() * relativePositionInView - vline);
        } else {
            final float hline = rc.top + rc.height() * relativePositionInView + getAttachPointPadding();
            offset.y -= (rcItem.top + rcItem.height() * relativePositionInView - hline);
        }

        return offset;
    }

    /**
     * @return True if there is an edge at the top/left bound, such that
     * overscroll past it is reported.
     */
    protected boolean hasNearestEdgeAround() {
        return true;
    }

    /**
     * @return True if there is an edge at the bottom/right bound, such that
     * overscroll past it is reported.
     */
    protected boolean hasFartherEdgeAround() {
        return true;
    }

    public final void setSoftkeyBarSize(final float size) {
        this.softkeyBarSize = size;
    }

    /**
     * Sets the rectangle in world coordinates of the visible area in which this layout is to be rendered.
     */
    public final void setViewRect(final RectF viewRect) {
        // Copied, so later changes to the caller's rect have no effect.
        this.viewRect = new RectF(viewRect);
    }

    /**
     * Sets the rectangle in world coordinates of the portion of the view in which thumbnails
     * should be instantiated/layed out.
     */
    public void setClientRect(final RectF clientRect) {
        this.clientRect = new RectF(clientRect);
    }

    /**
     * Sets the layout's scroll orientation.
     */
    public void setScrollDirection(final ScrollDirection scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public final void setLayoutItems(final LayoutItemList layoutItems) {
        this.layoutItems = layoutItems;
        this.layoutItems.setLayoutType(getType());
    }

    /**
     * Sets the layout padding.
     *
     * @param padding
     */
    public void setPadding(final int padding) {
        this.padding = padding;
    }

    /**
     * Initializes the Layout object based on its settings. For horizontal
     * scrolling the client rect is set to the view rect.
     */
    public void init() {
        if (this.scrollDirection == ScrollDirection.HORIZONTAL) {
            // Vertical layouts keep whatever client rect was set. For horizontal ones, viewRect
            // must be set before init.
            this.setClientRect(this.viewRect);
        }
    }

    /**
     * Returns a LayoutType constant indicating the kind of layout.
     */
    public abstract LayoutType getType();

    /**
     * Retrieves the orientation of the view.
     */
    public final Orientation getOrientation() {
        if (this.clientRect == null || this.clientRect.isEmpty()) {
            return null;
        }
        // A square client rect counts as PORTRAIT.
        return this.clientRect.width() > this.clientRect.height() ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public final void setAllowedOverscroll(final float overscroll) {
        this.allowedOverscroll = overscroll;
    }

    public final float getAllowedOverscroll() {
        return this.allowedOverscroll;
    }

    public final void setLayoutThread(final LayoutThread layoutThread) {
        this.layoutThread = layoutThread;
    }

    public final void notifyVisibleItemsChanged() {
        if (this.layoutChangeListener != null) {
            LayoutChangeListener listener = this.layoutChangeListener;
        }
    }

    public abstract void layoutTranslation(final float x, final float y, final LayoutDirection direction);

    public final void recalculateVisibility(final AbstractDrawable drawable) {
        layoutItems.recalculateVisibility(drawable);
    }

    /**
     * The overscroll state returned when setting a translation.
     */
    public static final class Overscroll {
        /**
         * edge is the bound that was passed, not the applied translation. isMax is true when the
         * value was capped at edge plus or minus the overscroll.
         */
        public final float edge;
        public final boolean isMax;

        public Overscroll(final float edge, final boolean isMax) {
            this.edge = edge;
            this.isMax = isMax;
        }
    }
}
