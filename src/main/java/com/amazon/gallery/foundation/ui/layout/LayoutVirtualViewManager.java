/*
 * Exposes a Layout's items as virtual views whose ids are item indexes. Point lookups go through
 * Layout.hitTest, and item rects are shifted by the layout translation. setVisibleRange supplies
 * the visible id range and viewport, and notifies listeners when the range changes.
 */
package com.amazon.gallery.foundation.ui.layout;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LayoutVirtualViewManager implements VirtualViewInterface {
    private Set<VirtualViewInterface.ViewChangedListener> listeners = new HashSet<VirtualViewInterface.ViewChangedListener>();
    /**
     * Must be set before getRectFromId or getDrawable receive a real id, since those use it
     * without a null check.
     */
    public Layout layout;

    @Override
    public final int getVirtualViewIdAt(final float x, final float y) {
        if (this.layout != null) {
            final HitTestResult result = this.layout.hitTest(x, y);
            if (result != null) {
                return result.index;
            }
        }
        // Integer.MIN_VALUE marks an invalid view id.
        return Integer.MIN_VALUE;
    }

    @Override
    public final void getVisibleVirtualViewIds(final List<Integer> virtualViewIds) {
        if (this.numberVisible != 0) {
            // Adds ids firstVisible through firstVisible + numberVisible - 1; e.g. first 5, number
            // 3 adds 5, 6, 7.
            for (int i = this.firstVisible; i - this.firstVisible < this.numberVisible; ++i) {
                virtualViewIds.add(i);
            }
        }
    }

    @Override
    public final void addViewChangedListener(final VirtualViewInterface.ViewChangedListener listener) {
        this.listeners.add(listener);
    }

    private RectF viewPort = new RectF();
    private int firstVisible = 0;
    private int numberVisible = 0;
    /**
     * The caller's RectF is stored, not copied, so later edits to it show through getViewPort.
     * Listeners fire only on a changed range, so calling (5, 3) twice notifies once.
     */
    public final synchronized void setVisibleRange(final int first, final int number, final RectF viewPort) {
        // We always update our viewport.
        this.viewPort = viewPort;
        // We do not revisualize if the range has not changed.
        if (first != firstVisible || numberVisible != number) {
            firstVisible = first;
            numberVisible = number;
            for (final ViewChangedListener listener : this.listeners) {
                listener.onViewChanged();
            }
        }
    }

    @Override
    public final void getViewPort(final RectF recycledRect) {
        // Null only if setVisibleRange was given null.
        if (this.viewPort == null) {
            recycledRect.set(0, 0, 0, 0);
        } else {
            recycledRect.set(this.viewPort);
        }
    }

    @Override
    public final void getRectFromId(final int virtualViewId, final RectF recycledRect) {
        if (virtualViewId != Integer.MIN_VALUE) {
            final LayoutItem item = this.layout.getItem(virtualViewId);
            if (item != null) {
                item.getRect(recycledRect);
                final PointF translation = new PointF();
                this.layout.getTranslation(translation);
                // Item rects are untranslated, so adding the current translation gives the item's
                // position in view coordinates.
                recycledRect.offset(translation.x, translation.y);
            }
        } else {
            recycledRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public final AbstractDrawable getDrawable(final int virtualViewId) {
        // The cast requires layout items to be AbstractDrawable instances.
        return (virtualViewId != Integer.MIN_VALUE) ? (AbstractDrawable) this.layout.getItem(virtualViewId) : null;
    }
}
