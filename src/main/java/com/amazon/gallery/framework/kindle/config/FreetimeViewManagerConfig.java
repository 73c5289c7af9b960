/*
 * Sets up the gallery view manager with a FreetimeController in every layout's composite and a
 * switch, fixed at construction, that can leave the timeline out. init must run after the view
 * manager and timeline navigator are set, because it copies them into the navigation, selection,
 * zoom and, when the switch is on, timeline controllers. getController swaps the renderer's active
 * controller by layout type and returns the composite for that layout. hasSingleLayout reports
 * false.
 */
package com.amazon.gallery.framework.kindle.config;

import android.app.Activity;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.view.controller.CompositeController;
import com.amazon.gallery.framework.kindle.ui.controller.FreetimeController;

public final class FreetimeViewManagerConfig extends GalleryViewManagerConfig {

    /**
     * Set once at construction. It decides whether init wires the timeline controller and whether
     * grid and mosaic composites may include it.
     */
    private final boolean hasTimeline;
    public final FreetimeController freetimeController = new FreetimeController();

    public FreetimeViewManagerConfig(Activity context, boolean hasTimeline) {
        super(context);
        this.hasTimeline = hasTimeline;
    }

    @Override
    public final void init() {
        // This replaces the base wiring entirely; super.init is not called, so only the
        // controllers listed here receive the view manager.
        this.navigationController.viewManager = this.viewManager;
        this.selectionController.setViewManager(this.viewManager);
        this.zoomController.setViewNavigator(this.viewManager);
        this.freetimeController.activity = this.context;
        // When the switch is off, the timeline controller gets no navigator. getController then
        // never adds it, because it checks the same flag.
        if (this.hasTimeline) {
            this.timelineController.setTimelineNavigator(timelineNavigator);
            this.timelineController.setViewManager(viewManager);
        }
    }

    @Override
    public final Controller getController(Layout newLayout) {
        if (this.activeController != null) {
            super.galleryRenderer.removeRunnable(this.activeController);
        }

        CompositeController compositeController;
        switch (newLayout.getType()) {
            case GRID:
            case MOSAIC:
                this.activeController = this.panningController;
                // Both checks must pass. For example, a view manager that has a timeline but a
                // flag set false at construction yields the four-controller list without the
                // timeline controller.
                if (super.viewManager.hasTimeline() && this.hasTimeline) {
                    compositeController = new CompositeController(
                            this.timelineController,
                            this.selectionController,
                            this.freetimeController,
                            this.panningController,
                            this.navigationController);
                } else {
                    compositeController = new CompositeController(
                            this.selectionController,
                            this.freetimeController,
                            this.panningController,
                            this.navigationController);
                }
                break;

            // The zoom and single composites leave out the selection controller, so only grid,
            // mosaic and the fallback include it.
            case ZOOM:
                this.activeController = this.zoomController;
                compositeController = new CompositeController(
                        this.freetimeController,
                        this.zoomController,
                        this.navigationController);
                break;

            case SINGLE:
                this.activeController = this.singleController;
                compositeController = new CompositeController(
                        this.freetimeController,
                        this.singleController,
                        this.overlayVideoController,
                        this.navigationController);
                break;

            // Layout types not listed get the same panning composite as grid without a timeline,
            // rather than an exception.
            default:
                this.activeController = this.panningController;
                compositeController = new CompositeController(
                        this.selectionController,
                        this.freetimeController,
                        this.panningController,
                        this.navigationController);
        }

        super.galleryRenderer.addRunnable(this.activeController);
        return compositeController;
    }

    @Override
    public final boolean hasSingleLayout() {
        return false;
    }
}
