/*
 * Exposes the drawable items of an OpenGL gallery view as virtual accessibility nodes, building
 * their spoken descriptions and bounds from a GalleryAccessibilityContext. Calling set() installs
 * a context, registers a single view-change listener the first time, and resets a flag so the next
 * view change sends one focus event for the host. Every view change is posted to the UI thread,
 * where it invalidates the virtual tree. Accessibility focus events on item ids are mirrored onto
 * the matching item through setFocus. The context and the scratch rectangles are shared fields
 * that every node callback reads.
 */
package com.amazon.gallery.framework.gallery.app;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.VirtualViewInterface;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.gallery.DrawableItemList;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.gallery.accessibility.utils.ExploreByTouchHelper;

public class GalleryAccessibilityHelper extends ExploreByTouchHelper {
    /**
     * Built from the package object's string form plus the base helper class's simple name, not
     * from this class's own name.
     */
    public static final String TAG = GalleryAccessibilityHelper.class.getPackage() + ExploreByTouchHelper.class.getSimpleName();

    /**
     * Filled by virtualManager.getViewPort on each node population, then used to turn layout
     * coordinates into view-relative bounds.
     */
    private final RectF viewPort;
    /**
     * Scratch rectangles reused by every node population, so each result must be copied into the
     * node before the next call.
     */
    private final RectF rectF = new RectF();
    private final Rect rect = new Rect();

    /**
     * Cleared by set() and flipped back on the first later view change, so the host focus event
     * goes out once per installed context.
     */
    private boolean initialised = false;
    /**
     * Written by enable() and disable() and checked in sendEventForVirtualViewId; isEnabled() does
     * not read it.
     */
    private volatile boolean isEnabled = true;

    private GalleryAccessibilityContext context;

    public GalleryAccessibilityHelper(View host, VirtualViewInterface virtualViewInterface) {
        super(host, virtualViewInterface);
        this.viewPort = new RectF();
    }

    // Note, in single photo mode, we report the index starting at 1, to align to human expectations.
    private CharSequence getDescriptionForIndex(int index) {
        CharSequence description;
        // A missing context, a missing item list or a negative id yields a single space instead of
        // throwing.
        if (context == null || context.items == null || index < 0) {
            GLogger.w(TAG, "got description while in invalid state. Context: %s, Index %d", context, index);
            description = " ";
        } else {
            LayoutItem item = context.items.getItem(index);
            if (item == null) {
                description = " ";
            } else if (context.isSinglePhoto) {
                // With index 2 and 10 items this gives "3 of 10 " followed by the item's
                // description.
                description = index + 1 + " of " + context.items.getItemCount() + " " + item.getDescription();
            } else {
                description = item.getDescription();
            }
        }

        return description;
    }

    @Override
    protected final void populateEventForVirtualViewId(int virtualViewId, final AccessibilityEvent event) {
        event.setContentDescription(getDescriptionForIndex(virtualViewId));
    }

    @Override
    protected final void populateNodeForVirtualViewId(final int virtualViewId, final AccessibilityNodeInfoCompat node) {

        // Each virtual node gets the same description as its events and advertises click and long
        // click, although performActionForVirtualViewId handles neither.
        node.setContentDescription(getDescriptionForIndex(virtualViewId));

        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        node.addAction(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK);

        virtualManager.getViewPort(viewPort);

        if (context != null) {
            // Bounds come from context.layout, while descriptions come from context.items.
            LayoutItem item = context.layout.getItem(virtualViewId);

            if (item == null || viewPort == null) {
                return;
            }

            item.getRect(rectF);

            // Layout rects are in scrolled layout space, so the viewport origin is subtracted; an
            // item at left 500 with the viewport at left 400 lands at 100.
            rect.set(
                (int) (rectF.left - viewPort.left),
                (int) (rectF.top - viewPort.top),
                (int) (rectF.right - viewPort.left),
                (int) (rectF.bottom - viewPort.top)
            );
            node.setBoundsInParent(rect);
        } else {
            // Top equals bottom here, so the rect has zero height and setVirtualNodeBounds logs a
            // warning and sets no screen bounds.
            rect.set((int) viewPort.left, (int) viewPort.top, (int) viewPort.right, (int) (viewPort.top));
            node.setBoundsInParent(rect);
        }
    }

    @Override
    protected final void setVirtualNodeBounds(final AccessibilityNodeInfoCompat node, final int virtualViewId) {

        // Reads the parent-relative bounds that populateNodeForVirtualViewId just set on this
        // node.
        node.getBoundsInParent(mTempParentRect);

        if (mTempParentRect.isEmpty()) {
            GLogger.w(TAG, "You must set parent bounds in populateNodeForVirtualViewId(%d)", virtualViewId);
        } else {
            if (intersectVisibleToUser(mTempParentRect)) {
                node.setVisibleToUser(true);
                // A visible node's bounds are cut down to a 1x1 rect at its centre;
                // (100,200,300,400) becomes (200,300,201,301).
                mTempParentRect.set(
                    mTempParentRect.centerX(),
                    mTempParentRect.centerY(),
                    mTempParentRect.centerX() + 1,
                    mTempParentRect.centerY() + 1);
                node.setBoundsInParent(mTempParentRect);
            }

            // Screen bounds are the parent bounds shifted by the host's on-screen position; with
            // the host at (0,50) the rect above becomes (200,350,201,351).
            mHost.getLocationOnScreen(mTempGlobalRect);
            final int offsetX = mTempGlobalRect[0];
            final int offsetY = mTempGlobalRect[1];
            mTempScreenRect.set(mTempParentRect);
            mTempScreenRect.offset(offsetX, offsetY);
            node.setBoundsInScreen(mTempScreenRect);
        }
    }

    @Override
    protected final boolean performActionForVirtualViewId() {
        // Returns false, so no action on a virtual item is handled here.
        return false;
    }

    public final synchronized void set(final GalleryAccessibilityContext context) {
        // The listener is registered only when moving from no context to a context, so repeated
        // set() calls do not stack listeners.
        if (this.context == null) {
            addViewChangeListener();
        }

        this.context = context;
        initialised = false;

        // Forces the accessibility framework to rebuild the virtual tree for the new context.
        invalidateRoot();
    }

    private synchronized void addViewChangeListener() {
        virtualManager.addViewChangedListener(new VirtualViewInterface.ViewChangedListener() {
            @Override
            public final void onViewChanged() {
                // The listener may fire off the UI thread, so the work is posted to the host
                // view's message queue.
                postToUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (!initialised) {
                            // On first load, send a focus event for the host view.
                            initialised = true;
                            // Goes through this class's override, so it is dropped when there is
                            // no context or the helper is disabled.
                            sendEventForVirtualViewId(Integer.MIN_VALUE + 1, AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }

                        invalidateRoot();
                    }
                });
            }
        });
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public final boolean sendEventForVirtualViewId(int virtualViewId, int eventType) {
        boolean ret = true;

        // Returns false when there is no context, the helper is disabled or the base class did not
        // send the event.
        if (context == null || !isEnabled || !super.sendEventForVirtualViewId(virtualViewId, eventType)) {
            ret = false;
        } else {
            DrawableItemList items = context.items;

            // Ids outside the item range, such as the host id, send the event and return true
            // without touching any item.
            if (virtualViewId >= 0 && virtualViewId < items.getItemCount()) {
                LayoutItem item = items.getItem(virtualViewId);
                // Only accessibility focus gain and loss change item state; every other event type
                // passes through untouched.
                switch (eventType) {
                    case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                        item.setFocus(true, FocusType.ACCESSIBILITY.type());
                        break;
                    case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                        item.setFocus(false, FocusType.ACCESSIBILITY.type());
                        break;
                }
            }
        }

        return ret;
    }

    @Override
    protected final CharSequence getParentDescription() {
        CharSequence description;
        if (context == null || context.items == null) {
            description = " ";
        } else if (context.isSinglePhoto) {
            // focusIndex 0 with 5 items and tag "Beach" reads "1 of 5 Beach".
            description = context.focusIndex + 1 + " of " + context.items.getItemCount() + " " + context.tagName;
        } else {
            // Album mode reads, for example, "Album Beach 5 items".
            description = "Album " + context.tagName + " " + context.items.getItemCount() + " items";
        }

        return description;
    }

    public final void disable() {
        isEnabled = false;
    }

    public final void enable() {
        isEnabled = true;
    }

    public final boolean isEnabled() {
        // Reports the system accessibility manager's state rather than the enable/disable flag.
        return mManager.isEnabled();
    }

    public final void postToUiThread(Runnable runnable) {
        mHost.post(runnable);
    }

}
