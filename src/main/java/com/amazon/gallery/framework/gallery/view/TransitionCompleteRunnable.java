package com.amazon.gallery.framework.gallery.view;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.DrawableItemList;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

/**
 * {@link Runnable} used to signal the end of a layout transition.
 */
public final class TransitionCompleteRunnable implements Runnable {
    /** The parent {@link ViewManager}. */
    private ViewManager viewManager;
    /** The new media items to be displayed. */
    private MediaItemCollection mediaItems;
    /** The new items to be drawn. */
    private DrawableItemList nextItemDrawables;
    /** The new layout. */
    private Layout nextLayout;
    /** The controller for the new layout. */
    private Controller controller;

    /**
     * Constructs a {@link TransitionCompleteRunnable}.
     *
     * @param viewManager        The parent view manager.
     * @param mediaItems         The new media items to be displayed.
     * @param nextItemDrawables      The new items to be drawn.
     * @param nextLayout         The new layout.
     * @param controller         The controller for the new layout.
     */
    public TransitionCompleteRunnable(final ViewManager viewManager,
                                      final MediaItemCollection mediaItems,
                                      final DrawableItemList nextItemDrawables,
                                      final Layout nextLayout,
                                      final Controller controller) {
        // The fields are set only here, so every call to run passes the same five values.
        this.viewManager = viewManager;
        this.mediaItems = mediaItems;
        this.nextItemDrawables = nextItemDrawables;
        this.nextLayout = nextLayout;
        this.controller = controller;
    }

    /**
     * Updates the view content to reflect the completion of a transition.
     */
    @Override
    public void run() {
        // Does no swap itself; it hands the new collection, drawables, layout and controller to
        // the view manager in one call, so they are applied together.
        this.viewManager.queueUpdateViewContent(this.mediaItems, this.nextItemDrawables, this.nextLayout,
                this.controller);
    }
}
