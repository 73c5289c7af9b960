package com.amazon.gallery.foundation.ui.controller;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.ui.controller.zoom.PinchContext;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutUtils;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.math.MathUtils;
import com.amazon.gallery.foundation.utils.math.SizeF;

/**
 * Common controller behavior for zooming in controllers.
 */
public abstract class AbstractZoomingController extends AbstractController {

    /**
     * Logging tag.
     */
    private static final String TAG = AbstractZoomingController.class.getName();

    /**
     * Current information about the zoom.
     */
    protected PinchContext pinchContext = new PinchContext();

    /**
     * True if we have already triggered the navigate back action. This is used to avoid performing multiple navigations
     * back on the same waterfall.
     */
    protected boolean navigatedBack = false;

    /**
     * Snapshots the center item, its immediate neighbours and their rects. onPinch positions the
     * neighbours relative to these starting rects.
     */
    @Override
    public final boolean onStartPinch(final float xA, final float yA, final float xB, final float yB) {
        boolean isSuccess = true;

        // Reset on every pinch start so each gesture can trigger at most one back navigation.
        navigatedBack = false;

        final HitTestResult centerItem = getCenterItem();
        if (centerItem != null) {
            // If no item is at the client center, the previous pinchContext is left in place and
            // false is returned.
            pinchContext = new PinchContext();

            // Record translation
            layout.getTranslation(pinchContext.translation);


            // Save left item
            if (centerItem.index > 0) {
                // Index 0 has no left neighbour, so left stays unset.
                LayoutItem item = layout.getItem(centerItem.index - 1);
                if (item != null) {
                    pinchContext.left = item;
                    pinchContext.left.getRect(pinchContext.leftRect);
                } else {
                    DebugAssert.assertMsg("leftItem is null");
                }
            }

            // Save focused item
            pinchContext.focused = centerItem.layoutItem;
            pinchContext.focused.getRect(pinchContext.focusedRect);

            // Save right item
            if (centerItem.index < layout.getItemCount() - 1) {
                // The last index has no right neighbour.
                LayoutItem item = layout.getItem(centerItem.index + 1);
                if (item != null) {
                    pinchContext.right = item;
                    pinchContext.right.getRect(pinchContext.rightRect);
                } else {
                    DebugAssert.assertMsg("rightItem is null");
                }
            }
        }

        isSuccess = ((centerItem != null));

        return isSuccess;

    }

    private SizeF minSize = new SizeF();
    private SizeF maxSize = new SizeF();
    private PointF centerPt = new PointF();
    private RectF currentRectScreenSpace = new RectF();
    private RectF currentRect = new RectF();

    @Override
    public boolean onPinch(final float xA, final float yA, final float xB, final float yB, final float newScale) {
        boolean needsBackEvent = false;

        if (pinchContext.hasFocused() && !navigatedBack) {
            pinchContext.focused.getRect(currentRect);

            // Update center point based on pinch coordinates
            {
                Layout layout = this.layout;
                final PointF translation = new PointF();
                layout.getTranslation(translation);

                // The midpoint of the two fingers, converted to layout space by removing
                // translation. Example: fingers at x 100 and 300 with translation.x 50 gives 150.
                final float newCenterX = (xA + (xB - xA) / 2) - translation.x;
                final float newCenterY = (yA + (yB - yA) / 2) - translation.y;
                PointF pinchCenter = new PointF(newCenterX, newCenterY);

                centerPt.set(pinchCenter);

                LayoutUtils.screenFromLayout(layout, currentRect, currentRectScreenSpace);

                // If we have gone off screen on the left or right, clamp for the X pinch center
                if (clientRect.left < currentRectScreenSpace.left || currentRectScreenSpace.right < clientRect.right) {
                    centerPt.x = currentRect.left + (currentRect.right - currentRect.left) / 2.0f;
                } else {
                    centerPt.x = pinchCenter.x;
                }

                // If we have gone off screen on the top or bottom, clamp for the Y pinch center
                if (clientRect.top < currentRectScreenSpace.top || currentRectScreenSpace.bottom < clientRect.bottom) {
                    centerPt.y = currentRect.top + (currentRect.bottom - currentRect.top) / 2.0f;
                } else {
                    centerPt.y = pinchCenter.y;
                }
            }

            // Bounds are queried from the subclass on every pinch frame.
            getMinFocusedSize(minSize);
            getMaxFocusedSize(maxSize);

            RectF scaledRect = MathUtils.getScaledRect(currentRect, centerPt, newScale, minSize.width, minSize.height,
                    maxSize.width, maxSize.height);

            // Clamp the scaled rect so that the items do not move too far off-screen and allow scrolling to reach them
            // again in a reasonable time.

            // Convert client rect and scaleRect to layout rectangles
            RectF layoutClientRect = new RectF();
            LayoutUtils.layoutRectFromScreenRect(layout, clientRect, layoutClientRect);

            RectF scaledScreenRect = new RectF();
            LayoutUtils.screenFromLayout(layout, scaledRect, scaledScreenRect);

            // "belowMin" means the scaled item leaves a gap between its edge and that client edge.
            boolean belowMinLeft = scaledScreenRect.left > clientRect.left;
            boolean belowMinRight = scaledScreenRect.right < clientRect.right;

            float scaledRectWidth = scaledRect.width();

            // Beyond minX or maxX, scale the unclamped dimension to maintain aspect ratio and clamped dimension
            if (belowMinLeft && !belowMinRight) {
                scaledRect.left = layoutClientRect.left;
                scaledRect.right = scaledRect.left + scaledRectWidth;
            } else if (belowMinRight && !belowMinLeft) {
                scaledRect.right = layoutClientRect.right;
                scaledRect.left = layoutClientRect.right - scaledRectWidth;
            }
            // Both left and right are either offscreen or onscreen - keep the aspect ratio consistent but keep it
            // centered since that is best for UX.
            else if (belowMinRight) {
                // Centering example: client width 1080 and scaled width 800 put left at
                // client.left + 140.
                scaledRect.left = layoutClientRect.left + ((layoutClientRect.width() - scaledRect.width())) / 2.0f;
                scaledRect.right = scaledRect.left + scaledRectWidth;
            }

            boolean belowMinTop = scaledScreenRect.top > clientRect.top;
            boolean belowMinBottom = scaledScreenRect.bottom < clientRect.bottom;

            float scaledRectHeight = scaledRect.height();

            // Same snapping and centering rules as horizontal, applied to the vertical edges.
            if (belowMinTop && !belowMinBottom) {
                scaledRect.top = layoutClientRect.top;
                scaledRect.bottom = scaledRect.top + scaledRectHeight;
            } else if (belowMinBottom && !belowMinTop) {
                scaledRect.bottom = layoutClientRect.bottom;
                scaledRect.top = layoutClientRect.bottom - scaledRectHeight;
            } else if (belowMinBottom && belowMinTop) {
                scaledRect.top =
                        layoutClientRect.top + (layoutClientRect.height() - scaledRect.height()) / 2.0f;
                scaledRect.bottom = scaledRect.top + scaledRectHeight;
            }

            pinchContext.focused.setRect(scaledRect);

            final RectF focusedRectNow = new RectF();
            // The rect is read back rather than reusing scaledRect, so neighbours align with the
            // rect the item actually holds.
            pinchContext.focused.getRect(focusedRectNow);

           
            // Keep the left and right items aligned with the focus item's boundaries
            if (pinchContext.hasLeft()) {
                // The gap is taken from the rects at pinch start, so it stays constant. Neighbours
                // keep their original size and vertical position and only slide. Example:
                // focused.left 500 and left.right 480 give a gap of 20; if focused.left becomes
                // 300, left.right becomes 280.
                float sideSpacing = pinchContext.focusedRect.left - pinchContext.leftRect.right;
                RectF newLeftRect = new RectF();
                newLeftRect.top = pinchContext.leftRect.top;
                newLeftRect.bottom = pinchContext.leftRect.bottom;
                newLeftRect.right = focusedRectNow.left - sideSpacing;
                newLeftRect.left = newLeftRect.right - pinchContext.leftRect.width();

                pinchContext.left.setRect(newLeftRect);
                // This cast requires neighbour items to be AbstractDrawable; otherwise a
                // ClassCastException is thrown.
                layout.recalculateVisibility((AbstractDrawable) pinchContext.left);
            }

            // Keep the left and right items aligned with the focus item's boundaries
            if (pinchContext.hasRight()) {
                float sideSpacing = pinchContext.rightRect.left - pinchContext.focusedRect.right;

                RectF newRightRect = new RectF();
                newRightRect.top = pinchContext.rightRect.top;
                newRightRect.bottom = pinchContext.rightRect.bottom;
                newRightRect.left = focusedRectNow.right + sideSpacing;
                newRightRect.right = newRightRect.left + pinchContext.rightRect.width();

                pinchContext.right.setRect(newRightRect);
                layout.recalculateVisibility((AbstractDrawable) pinchContext.right);
            }

            // A back navigation is needed only when both width and height fall below the minimum;
            // one dimension alone does not trigger it.
            needsBackEvent = (scaledRect.width() < minSize.width && scaledRect.height() < minSize.height);
        }

        if (needsBackEvent) {
            // After this, later onPinch calls in the same gesture skip all work and return true,
            // so false is returned exactly once.
            navigatedBack = true;
        }

        return !needsBackEvent;
    }

    /**
     * Configure the passed in {@link SizeF} object with the minimum sizes allowed for the focused item in a pinch.
     *
     * @param outSize
     *            The {@link SizeF} instance to configure with a minimum width and height.
     */
    protected abstract void getMinFocusedSize(SizeF outSize);

    /**
     * Configure the passed in {@link SizeF} object with the maximum sizes allowed for the focused item in a pinch.
     *
     * @param outSize
     *            The {@link SizeF} instance to configure with a maximum width and height.
     */
    protected abstract void getMaxFocusedSize(SizeF outSize);

}
