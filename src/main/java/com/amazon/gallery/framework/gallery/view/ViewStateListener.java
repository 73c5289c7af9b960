/*
 * The callbacks ViewNotificationManager makes on each listener it holds. Only the two selection
 * callbacks have default bodies, so an implementer must supply the content, focus, full screen,
 * scroll and rotation calls.
 */
package com.amazon.gallery.framework.gallery.view;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;

/**
 * Told by the view manager of changes to the view: new content, focus on a single item, full
 * screen, scrolling and rotation.
 */
public interface ViewStateListener {
    /**
     * @param ready false when new content is about to be made, true once it shows
     */
    void onViewStateChange(ViewDescriptor viewDescriptor, boolean ready);

    /**
     * The descriptor given is the one that held focus. SingleViewMediaPlayerManager stops playback
     * when it hears this.
     */
    void onFocusedLost(ViewDescriptor focusedViewDescriptor);

    void onFocusedGained(ViewDescriptor focusedViewDescriptor);

    void onEnterFullScreen(LayoutType layoutType);

    void onExitFullScreen();

    /**
     * Takes the values of {@link com.amazon.gallery.foundation.ui.controller.ScrollListener#onScrollEvent}.
     */
    void onScroll(ScrollDirection scrollDirection, float scrollX, float scrollY, float velocityX,
            float velocityY, float translationX, float translationY);

    void onRotation();

    /**
     * Selecting items started for the mode, or ended with NONE.
     *
     * @param areAllPhotosLocal true if every item of the view is on the device
     */
    default void onSelectionModeChange(ViewManager.StateMode stateMode, boolean areAllPhotosLocal) {
    }

    /**
     * Receives the number of items selected after the change.
     */
    default void onSelectionSetChanged(int selectedCount) {
    }
}
