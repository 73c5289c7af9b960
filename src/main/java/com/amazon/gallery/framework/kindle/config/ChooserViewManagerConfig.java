/*
 * Sets up the gallery view manager for picking media. It reuses the base config's controllers and
 * adds one ChooserController, which the constructor configures to pick on tap and gives a share
 * store and a media-store helper. On each layout change, getController removes the previous active
 * controller from the renderer and picks a new one by layout type. It then wraps that controller
 * with peleTraits, the chooser controller and the navigation controller in a CompositeController,
 * and adds the active one to the renderer. The renderer and view manager must be set through the
 * base setters before getController runs, because it reads both.
 */
package com.amazon.gallery.framework.kindle.config;

import android.app.Activity;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.gallery.view.controller.CompositeController;
import com.amazon.gallery.framework.kindle.activity.Chooser;
import com.amazon.gallery.framework.kindle.ui.controller.ChooserController;

public final class ChooserViewManagerConfig extends GalleryViewManagerConfig {

    /**
     * Created once in the constructor and included in every composite that getController returns,
     * whatever the layout type.
     */
    public ChooserController chooserController;

    public ChooserViewManagerConfig(Activity context, Chooser chooser, ShareStore shareStore, MediaStoreHelper mediaStoreHelper) {
        super(context);
        // The same activity serves as the base class context and as the chooser controller's
        // context.
        this.chooserController = new ChooserController(context, chooser, mediaStoreHelper);
        this.chooserController.setShareStore(shareStore);
        this.chooserController.setPickOnTap();
    }

    @Override
    public final Controller getController(Layout newLayout) {
        // Only the latest active controller should stay registered with the renderer, so the
        // previous one is removed first. On the first call activeController is still null and
        // nothing is removed.
        if (this.activeController != null) {
            super.galleryRenderer.removeRunnable(this.activeController);
        }

        CompositeController compositeController;
        switch (newLayout.getType()) {
            case GRID:
                this.activeController = this.panningController;
                // The timeline controller joins the grid composite only when the view manager
                // reports a timeline; otherwise the same list is built without it.
                if (super.viewManager.hasTimeline()) {
                    compositeController = new CompositeController(
                            this.timelineController,
                            this.peleTraits,
                            chooserController,
                            this.panningController,
                            this.navigationController);
                } else {
                    compositeController = new CompositeController(
                            this.peleTraits,
                            chooserController,
                            this.panningController,
                            this.navigationController);
                }
                break;

            case ZOOM:
                this.activeController = this.zoomController;
                compositeController = new CompositeController(
                        this.peleTraits,
                        chooserController,
                        this.zoomController,
                        this.navigationController);
                break;

            case SINGLE:
                this.activeController = this.singleController;
                compositeController = new CompositeController(
                        this.peleTraits,
                        chooserController,
                        this.singleController,
                        this.overlayVideoController,
                        this.navigationController);
                break;

            // Any layout type not listed above, MOSAIC included, gets the grid panning composite
            // without a timeline controller rather than an exception.
            default:
                this.activeController = this.panningController;
                compositeController = new CompositeController(
                        this.peleTraits,
                        chooserController,
                        this.panningController,
                        this.navigationController);
        }

        // Registers whichever controller the switch chose, so together with the removal above the
        // renderer holds only this one.
        super.galleryRenderer.addRunnable(this.activeController);
        return compositeController;
    }
}
