package com.amazon.gallery.foundation.ui.layout.zoom;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutDirection;
import com.amazon.gallery.foundation.ui.layout.LayoutEdge;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.LayoutUtils;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.math.MathUtils;

import java.util.HashSet;

/**
 * This layout contains a single {@link com.amazon.gallery.foundation.ui.layout.Layout}
 * in the center of the client area and depending on the rectangle of the single Layout may have a rectangle to
 * the left and/or the right on the same row.
 *
 * calling layout() on this layout ensures the single layout is laid out, then the rectangles of the right and
 * left items are adjusted to be next to the focused item while filling the space provided.
 *
 */
public class ZoomLayout extends Layout {
    private final String TAG = ZoomLayout.class.getName();
    private int focusedIndex;
    private Layout singleLayout;
    private HitTestResult hitTestResult;

    /**
     * Instantiates a new ZoomLayout.
     * @param layout the single layout the items are taken from
     * @param htr Hit test result object.
     */
    public ZoomLayout(Layout layout, HitTestResult htr) {
        super();
        this.singleLayout = layout;

        hitTestResult = htr;
    }

    @Override
    public final LayoutType getType() {
        return LayoutType.ZOOM;
    }

    @Override
    protected final RectF layout(int rowCount, int columnCount) {
        throw new UnsupportedOperationException(String.format("Unexpected call to #layout(%d, %d)", rowCount, columnCount));
    }

    @Override
    public final void layoutTranslation(float dx, float dy, LayoutDirection direction) {
        // No-op... Any translation is done in #layout(int)
    }

    @Override
    public final int getFirstVisibleItemIndex(LayoutDirection direction) {
        // The only selected item is the index which was passed in to #layout(int)
        return focusedIndex;
    }

    public final int getFocusedIndex() {
        return focusedIndex;
    }

    @Override
    public final boolean hasNearestEdgeAround() {
        return false;
    }

    @Override
    public final boolean hasFartherEdgeAround() {
        return false;
    }

    /**
     * Positions three items: the focused one and its immediate neighbours. Their rects are read
     * from singleLayout and written into this layout's items. zoomIndex is expected to be a valid
     * item index. A null item only raises a debug assertion, and that item's rect stays empty.
     */
    @Override
    public final void layout(int zoomIndex){
        singleLayout.ensureLayout();

        focusedIndex = zoomIndex;

        RectF leftItemRect = new RectF();
        RectF rightItemRect = new RectF();
        RectF focusedItemRect = new RectF();

        /* set boolean flags for whether we have left & right item */
        boolean hasLeftItem = focusedIndex > 0;
        // There is no left neighbour at index 0 and no right neighbour at the last index, so a
        // single item gets neither.
        boolean hasRightItem = focusedIndex < getItemCount() - 1;

        float gapLeft = 0.0f;
        float gapRight = 0.0f;

        //get the focused item meta data
        LayoutItem focusedItem = singleLayout.getItem(focusedIndex);
        if (focusedItem != null) {
            focusedItem.getRect(focusedItemRect);
        } else {
            DebugAssert.assertMsg("focusedItem is null");
        }

        if (hasLeftItem) {
            LayoutItem leftItem = singleLayout.getItem(focusedIndex - 1);
            if (leftItem != null) {
                leftItem.getRect(leftItemRect);
                // The gaps are measured before the focused rect is refitted, so the neighbours
                // keep their original spacing. For example, a focused left of 120 and a left item
                // right of 100 gives gapLeft = 20.
                gapLeft = focusedItemRect.left - leftItemRect.right;
            } else {
                DebugAssert.assertMsg("leftItem is null");
            }
        }
        if (hasRightItem) {
            LayoutItem rightItem = singleLayout.getItem(focusedIndex + 1);
            if (rightItem != null) {
                rightItem.getRect(rightItemRect);
                gapRight = rightItemRect.left - focusedItemRect.right;
            } else {
                DebugAssert.assertMsg("rightItem is null");
            }
        }


        RectF clientRect = new RectF();
        singleLayout.getClientRect(clientRect);

        //Check against the queryPoint to extend/offset the focused rect.
        if (hitTestResult != null && hitTestResult.hasQueryPoint()) {
            PointF animationPoint = new PointF();
            HitTestResult hitTestResult = this.hitTestResult;

            DebugAssert.assertTrue(hitTestResult.hasQueryPoint(), "Query point not set in HitTestResult.");
            animationPoint.set(hitTestResult.queryPoint);

            // The focused rect is scaled around the query point only when one is set. Screen
            // fitting below uses the scaled rect.
            MathUtils.getScaledRect(focusedItemRect, animationPoint);
        }

        RectF focusedItemScreenRect = new RectF();
        LayoutUtils.screenFromLayout(singleLayout, focusedItemRect, focusedItemScreenRect);

        // fitLeft means there is empty space on the left of the client area. fitRight means there is
        // empty space on the right.
        boolean fitLeft = focusedItemScreenRect.left > clientRect.left;
        boolean fitRight = focusedItemScreenRect.right < clientRect.right;

        // fit the focused item into the viewport: center it when it is smaller than the client area,
        // otherwise align the side that leaves a gap
        RectF clientLayoutRect = new RectF();
        LayoutUtils.layoutRectFromScreenRect(singleLayout, clientRect, clientLayoutRect);
        // An item narrower than the client is centred in layout coordinates. For example, a client
        // layout rect with left 0 and width 1000 and an item 600 wide gives left 200 and right
        // 800.
        if (focusedItemRect.width() < clientRect.width()) {
            float rectWidth = focusedItemRect.width();
            focusedItemRect.left = clientLayoutRect.left + (clientLayoutRect.width() - focusedItemRect.width()) / 2;
            focusedItemRect.right = rectWidth + focusedItemRect.left;
        } else {
            // The item overflows the client. It is shifted only when exactly one side leaves a
            // gap, by that gap measured on screen. Overflowing on both sides, or fitting on both,
            // leaves it where it is.
            if (fitLeft && !fitRight) {
                // offset to the left to fit the left side
                focusedItemRect.offset(- focusedItemScreenRect.left, 0);
            } else if (fitRight && !fitLeft) {
                // offset to the right to fit the right side
                focusedItemRect.offset(clientRect.width() - focusedItemScreenRect.right, 0);
            }
        }

        // Vertically the item is centred whenever either edge leaves a gap, whatever its height.
        if (focusedItemScreenRect.top > clientRect.top || focusedItemScreenRect.bottom < clientRect.bottom) {
            float rectHeight = focusedItemRect.height();
            focusedItemRect.top = clientLayoutRect.top + (clientLayoutRect.height() - focusedItemRect.height()) / 2;
            focusedItemRect.bottom = rectHeight + focusedItemRect.top;
        }

        LayoutItem zoomFocusedItem = getItem(focusedIndex);
        if (zoomFocusedItem != null) {
            zoomFocusedItem.setRect(focusedItemRect);
            zoomFocusedItem.translate(0.0f, 0.0f);
        } else {
            DebugAssert.assertMsg("focusedItem is null");
        }

        if (hasLeftItem) {
            // The neighbour keeps its own width and is placed gapLeft to the left of the refitted
            // focused rect. For example, a focused left of 200, gapLeft 20 and width 300 gives
            // right 180 and left -120.
            LayoutItem leftItem = singleLayout.getItem(focusedIndex - 1);
            if (leftItem != null) {
                leftItem.getRect(leftItemRect);

                float rectWidth = leftItemRect.width();
                leftItemRect.right = focusedItemRect.left - gapLeft;
                leftItemRect.left = leftItemRect.right - rectWidth;

                LayoutItem zoomLeftItem = getItem(focusedIndex - 1);
                if (zoomLeftItem != null) {
                    zoomLeftItem.setRect(leftItemRect);
                    zoomLeftItem.translate(0.0f, 0.0f);
                } else {
                    DebugAssert.assertMsg("leftItem is null");
                }
            } else {
                DebugAssert.assertMsg("singleLayout leftItem is null");
            }
        }

        if (hasRightItem) {
            LayoutItem rightItem = singleLayout.getItem(focusedIndex + 1);
            if (rightItem != null) {
                rightItem.getRect(rightItemRect);

                float rectWidth = rightItemRect.width();
                // Mirror of the left side: the neighbour starts gapRight past the focused item's
                // new right edge.
                rightItemRect.left = focusedItemRect.right + gapRight;
                rightItemRect.right = rectWidth + rightItemRect.left;

                LayoutItem zoomRightItem = getItem(focusedIndex + 1);
                if (zoomRightItem != null) {
                    zoomRightItem.setRect(rightItemRect);
                    zoomRightItem.translate(0.0f, 0.0f);
                } else {
                    DebugAssert.assertMsg("rightItem is null");
                }
            } else {
                DebugAssert.assertMsg("singleLayout rightItem is null");
            }
        }

        HashSet<LayoutEdge> layoutEdges = new HashSet<LayoutEdge>();

        RectF layoutBounds = new RectF();
        singleLayout.getLayoutBounds(layoutBounds, layoutEdges);

        // Bounds are copied from singleLayout, so later changes to the local rect do not alias
        // this field.
        this.layoutBounds = new RectF(layoutBounds);

        PointF translation = new PointF();
        singleLayout.getTranslation(translation);
        setTranslation(translation);
        // Commit runs only after all three rects and the translation are set.
        layoutItems.commit();
    }
}
