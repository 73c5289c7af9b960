/*
 * Sends each view event on to every ViewStateListener: each notify method walks the list and calls
 * the matching callback with the same arguments. The list is copy-on-write, so each pass walks the
 * list as it stood when the pass began. A listener added during a pass first hears of the next
 * event, and a listener removed during a pass still hears of the current one.
 */
package com.amazon.gallery.framework.gallery.view;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the view state listeners and tells each of them, in the order they were added, of a view
 * change. Listeners may be added or removed while they are told.
 */
public class ViewNotificationManager {
    /**
     * Listeners are compared by equals, both for the duplicate check in addListener and in
     * removeListener.
     */
    private final List<ViewStateListener> listeners = new CopyOnWriteArrayList<ViewStateListener>();

    public final boolean hasViewStateListener(ViewStateListener listener) {
        return listeners.contains(listener);
    }

    /**
     * A listener already held is not added twice.
     */
    public final void addListener(ViewStateListener listener) {
        // Null is ignored here, so the notify loops never meet a null listener.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ViewStateListener listener) {
        // Removing a listener that is not held does nothing.
        listeners.remove(listener);
    }

    public final void notifyViewStateChange(ViewDescriptor viewDescriptor, boolean ready) {
        for (ViewStateListener listener : listeners) {
            listener.onViewStateChange(viewDescriptor, ready);
        }
    }

    /**
     * SingleViewMediaPlayerManager stops its playing item on this call.
     */
    public final void notifyFocusLost(ViewDescriptor viewDescriptor) {
        for (ViewStateListener listener : listeners) {
            listener.onFocusedLost(viewDescriptor);
        }
    }

    public final void notifyFocusGained(ViewDescriptor viewDescriptor) {
        for (ViewStateListener listener : listeners) {
            listener.onFocusedGained(viewDescriptor);
        }
    }

    public final void notifyEnterFullScreen(LayoutType layoutType) {
        for (ViewStateListener listener : listeners) {
            listener.onEnterFullScreen(layoutType);
        }
    }

    public final void notifyExitFullScreen(LayoutType layoutType) {
        for (ViewStateListener listener : listeners) {
            listener.onExitFullScreen();
        }
    }

    /**
     * All seven values are passed on unchanged, in the order the listener method declares them.
     */
    public final void notifyScroll(ScrollDirection direction, float scrollX, float scrollY, float velocityX,
            float velocityY, float translationX, float translationY) {
        for (ViewStateListener listener : listeners) {
            listener.onScroll(direction, scrollX, scrollY, velocityX, velocityY, translationX, translationY);
        }
    }

    /**
     * The listener methods for this call and for notifySelectionSetChanged have empty default
     * bodies, so a listener that does not override them ignores these events.
     */
    public final void notifySelectionModeChange(ViewManager.StateMode stateMode, boolean areAllPhotosLocal) {
        for (ViewStateListener listener : listeners) {
            listener.onSelectionModeChange(stateMode, areAllPhotosLocal);
        }
    }

    public final void notifySelectionSetChanged(int selectedCount) {
        for (ViewStateListener listener : listeners) {
            listener.onSelectionSetChanged(selectedCount);
        }
    }

    public final void notifyRotation() {
        for (ViewStateListener listener : listeners) {
            listener.onRotation();
        }
    }
}
