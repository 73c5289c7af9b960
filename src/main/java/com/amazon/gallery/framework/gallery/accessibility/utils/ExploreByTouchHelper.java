/*
 * Adapts a custom view's drawn items to the accessibility framework. A node provider answers node
 * and action requests for the host and for each virtual id. Hover events under touch exploration
 * move a hover id, and accessibility-focus actions move a focus id. Both ids start as INVALID_ID
 * and change only in updateHoveredVirtualView and performVirtualAction, each of which sends the
 * matching events through the host's parent. Subclasses fill in each item's text, bounds and other
 * actions, while the host's VirtualViewInterface finds ids by position and lists the visible ones.
 */
package com.amazon.gallery.framework.gallery.accessibility.utils;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.amazon.gallery.foundation.ui.layout.VirtualViewInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets accessibility services explore the items a single view draws: each item is a virtual view,
 * numbered by the host's {@link VirtualViewInterface}. Hovering touches focus the item under the
 * finger; subclasses describe the items and the host.
 */
public abstract class ExploreByTouchHelper extends AccessibilityDelegateCompat {
    /** No virtual view. */
    public static final int INVALID_ID = Integer.MIN_VALUE;
    /** The host view itself. */
    public static final int HOST_ID = Integer.MIN_VALUE + 1;

    /**
     * These scratch objects are reused on every bounds call instead of being allocated, so their
     * contents mean nothing between calls.
     */
    protected final Rect mTempParentRect = new Rect();
    protected final Rect mTempScreenRect = new Rect();
    protected final int[] mTempGlobalRect = new int[2];
    private final Rect mTempVisibleRect = new Rect();
    protected final View mHost;
    protected final AccessibilityManager mManager;
    protected final VirtualViewInterface virtualManager;

    /**
     * At most one item holds accessibility focus at a time; createVirtualNode reads this to mark
     * the node focused and to offer either the clearing or the focusing action.
     */
    private int mFocusedVirtualViewId = INVALID_ID;
    /**
     * The last item under a hovering finger; comparing against it keeps hover events from
     * repeating while the finger stays on one item.
     */
    private int mHoveredVirtualViewId = INVALID_ID;
    private final AccessibilityNodeProviderCompat mNodeProvider = new AccessibilityNodeProviderCompat() {
        @Override
        public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
            // View.NO_ID is how the framework asks for the host's own node, so it is handled like
            // HOST_ID; every other id gets a virtual node.
            return virtualViewId == View.NO_ID || virtualViewId == HOST_ID
                    ? createHostNode() : createVirtualNode(virtualViewId);
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            if (virtualViewId == View.NO_ID || virtualViewId == HOST_ID) {
                // Actions on the host go to the host view's own handling.
                return ViewCompat.performAccessibilityAction(mHost, action, arguments);
            }
            return performVirtualAction(virtualViewId, action);
        }
    };

    public ExploreByTouchHelper(View host, VirtualViewInterface virtualManager) {
        this.mHost = host;
        this.virtualManager = virtualManager;
        // Fetched once. Its enabled and touch-exploration flags are checked on every hover and
        // event, so a service being turned on or off is seen on the next call.
        this.mManager = (AccessibilityManager) host.getContext().getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
    }

    @Override
    public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
        return mNodeProvider;
    }

    /**
     * Moves the hover to the virtual view under a hovering touch.
     *
     * @return true if the event was over a virtual view
     */
    public final boolean dispatchHoverEvent(MotionEvent event) {
        // Without touch exploration the event is left for the host's normal hover handling.
        if (!mManager.isEnabled() || !mManager.isTouchExplorationEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                final int virtualViewId = virtualManager.getVirtualViewIdAt(event.getX(), event.getY());
                // Over empty space the id is INVALID_ID, so this clears the hover and the method
                // returns false.
                updateHoveredVirtualView(virtualViewId);
                return virtualViewId != INVALID_ID;
            case MotionEvent.ACTION_HOVER_EXIT:
                // An exit counts only while something is hovered, so a second exit returns false.
                if (mHoveredVirtualViewId != INVALID_ID) {
                    updateHoveredVirtualView(INVALID_ID);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void updateHoveredVirtualView(int virtualViewId) {
        if (mHoveredVirtualViewId == virtualViewId) {
            return;
        }
        final int previous = mHoveredVirtualViewId;
        mHoveredVirtualViewId = virtualViewId;
        // The enter for the new item goes out before the exit for the old one. Either id may be
        // INVALID_ID, and its event is then skipped.
        sendEventForVirtualViewId(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        sendEventForVirtualViewId(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
    }

    /**
     * Sends an event from a virtual view, or from the host for {@link #HOST_ID}.
     *
     * @return true if the event was handed to the host's parent
     */
    public boolean sendEventForVirtualViewId(int virtualViewId, int eventType) {
        // Returning false for INVALID_ID lets callers pass a previous id without checking it
        // first.
        if (virtualViewId == INVALID_ID || !mManager.isEnabled()) {
            return false;
        }
        final ViewParent parent = mHost.getParent();
        // A host with no parent can't send, so no event is obtained.
        if (parent == null) {
            return false;
        }
        final AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        // A host event takes the view's own fields plus the subclass description. A virtual event
        // is built by hand with the host as its source, then completed by the subclass.
        if (virtualViewId == HOST_ID) {
            mHost.onInitializeAccessibilityEvent(event);
            event.setContentDescription(getParentDescription());
        } else {
            event.setEnabled(true);
            event.setClassName(mHost.getClass().getName());
            event.setPackageName(mHost.getContext().getPackageName());
            event.setSource(mHost, virtualViewId);
            populateEventForVirtualViewId(virtualViewId, event);
        }
        return parent.requestSendAccessibilityEvent(mHost, event);
    }

    /**
     * Tells the services that the host's content changed, so they read its virtual views again.
     */
    public final void invalidateRoot() {
        sendEventForVirtualViewId(HOST_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    private AccessibilityNodeInfoCompat createHostNode() {
        final AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain(mHost);
        ViewCompat.onInitializeAccessibilityNodeInfo(mHost, node);
        node.setContentDescription(getParentDescription());
        final List<Integer> virtualViewIds = new ArrayList<Integer>();
        // The ids are read fresh on each request, so after invalidateRoot the services pick up the
        // current list of visible items.
        virtualManager.getVisibleVirtualViewIds(virtualViewIds);
        for (Integer virtualViewId : virtualViewIds) {
            node.addChild(mHost, virtualViewId);
        }
        return node;
    }

    private AccessibilityNodeInfoCompat createVirtualNode(int virtualViewId) {
        final AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
        node.setEnabled(true);
        node.setClassName(mHost.getClass().getName());
        node.setPackageName(mHost.getContext().getPackageName());
        node.setSource(mHost, virtualViewId);
        node.setParent(mHost);
        populateNodeForVirtualViewId(virtualViewId, node);
        // This must come after populateNodeForVirtualViewId, which has to set the parent bounds
        // that this method reads.
        setVirtualNodeBounds(node, virtualViewId);
        if (mFocusedVirtualViewId == virtualViewId) {
            node.setAccessibilityFocused(true);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
        } else {
            node.setAccessibilityFocused(false);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
        }
        return node;
    }

    private boolean performVirtualAction(int virtualViewId, int action) {
        switch (action) {
            case AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS:
                // Focusing the item that already has focus does nothing and returns false.
                if (mFocusedVirtualViewId == virtualViewId) {
                    return false;
                }
                final int previous = mFocusedVirtualViewId;
                mFocusedVirtualViewId = virtualViewId;
                // The old item's clear event goes first (skipped if none), then invalidate lets
                // the host redraw, then the new focus is announced.
                sendEventForVirtualViewId(previous, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                mHost.invalidate();
                sendEventForVirtualViewId(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                // Clearing acts only for the item that holds focus.
                if (mFocusedVirtualViewId != virtualViewId) {
                    return false;
                }
                mFocusedVirtualViewId = INVALID_ID;
                mHost.invalidate();
                sendEventForVirtualViewId(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            default:
                // Any other action goes to the subclass, which is not given the id.
                return performActionForVirtualViewId();
        }
    }

    /**
     * Sets the node's screen bounds from the parent bounds that populateNodeForVirtualViewId set,
     * and whether it shows on screen.
     */
    protected void setVirtualNodeBounds(AccessibilityNodeInfoCompat node, int virtualViewId) {
        node.getBoundsInParent(mTempParentRect);
        // The parent bounds are treated as host-local. intersectVisibleToUser clips
        // mTempParentRect in place when it returns true, so the screen bounds are only the visible
        // part. Parent bounds (0,0,100,100) with a visible rect of (0,50,200,200) become
        // (0,50,100,100), and a host at (10,20) on screen gives (10,70,110,120).
        node.setVisibleToUser(intersectVisibleToUser(mTempParentRect));
        mHost.getLocationOnScreen(mTempGlobalRect);
        mTempScreenRect.set(mTempParentRect);
        mTempScreenRect.offset(mTempGlobalRect[0], mTempGlobalRect[1]);
        node.setBoundsInScreen(mTempScreenRect);
    }

    /**
     * Clips the rect, in the host's coordinates, to the part of the host that shows on screen.
     *
     * @return true if any of it shows
     */
    protected final boolean intersectVisibleToUser(Rect localRect) {
        // A null or empty rect, or a window that isn't visible, counts as not shown.
        if (localRect == null || localRect.isEmpty() || mHost.getWindowVisibility() != View.VISIBLE) {
            return false;
        }
        // getLocalVisibleRect returns false when none of the host is visible.
        if (!mHost.getLocalVisibleRect(mTempVisibleRect)) {
            return false;
        }
        // Rect.intersect changes localRect to the overlap only when they overlap; otherwise it is
        // left as it was.
        return localRect.intersect(mTempVisibleRect);
    }

    protected abstract void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event);

    protected abstract void populateNodeForVirtualViewId(int virtualViewId, AccessibilityNodeInfoCompat node);

    /**
     * Called for an action other than the accessibility focus on a virtual view.
     *
     * @return true if the action was taken
     */
    protected abstract boolean performActionForVirtualViewId();

    /**
     * @return the description of the host view
     */
    protected abstract CharSequence getParentDescription();
}
