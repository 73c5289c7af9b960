/*
 * Builds the input controller for each gallery layout and places a WhisperPlay controller first in
 * every composite it returns. The constructor asks the subclass for a connection manager. `init()`
 * then builds the WhisperPlay controller around that manager and attaches the view manager and
 * panel height. Each `getController` call swaps which controller the gallery renderer runs. It
 * unregisters the previous active controller and registers the one chosen for the new layout.
 */
package com.amazon.gallery.whisperplay.config;

import android.app.Activity;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.view.controller.CompositeController;
import com.amazon.gallery.framework.kindle.config.GalleryViewManagerConfig;
import com.amazon.gallery.whisperplay.WhisperPlayConnectionManager;
import com.amazon.gallery.whisperplay.WhisperPlayController;

public abstract class WhisperPlayGalleryViewManagerConfig extends GalleryViewManagerConfig {
    public WhisperPlayController whisperPlayController = null;
    WhisperPlayConnectionManager whisperPlayConnectionManager;

    public WhisperPlayGalleryViewManagerConfig(Activity host) {
        super(host);
        // The abstract hook runs from inside this constructor, so a subclass implementation cannot
        // rely on its own instance fields having been assigned yet.
        this.whisperPlayConnectionManager = getWhisperPlayConnectionManager();
    }

    @Override
    public void init() {
        super.init();
        // whisperPlayController stays null until init() runs, so getController must not
        // be called before init(), or every composite would receive a null member.
        this.whisperPlayController = new WhisperPlayController(this.whisperPlayConnectionManager);
        this.whisperPlayController.setViewManager(this.viewManager);
        // The controller is given the panel height as its top offset, while this config reports a
        // top offset of zero when padding is requested.
        this.whisperPlayController.topOffset = this.getWhisperPlayPanelHeight();
    }

    @Override
    public final Controller getController(Layout layout) {
        Controller controller;

        // The previous active controller is unregistered first, so the renderer holds only the one
        // chosen below. On the first call there is none yet.
        if (this.activeController != null) {
            this.galleryRenderer.removeRunnable(this.activeController);
        }

        Controller gridController;
        switch (layout.getType()) {
            case GRID:
                this.activeController = this.panningController;
                // The timeline controller is included only when the view manager has a timeline,
                // and it sits between the WhisperPlay and panning controllers.
                if (this.viewManager.hasTimeline()) {
                    gridController = new CompositeController(this.whisperPlayController, this.timelineController, this.panningController, this.selectionController, this.navigationController, this.peleTraits);
                } else {
                    gridController = new CompositeController(this.whisperPlayController, this.panningController, this.selectionController, this.navigationController, this.peleTraits);
                }
                controller = gridController;
                break;
            case MOSAIC:
                this.activeController = this.panningController;
                controller = new CompositeController(this.whisperPlayController, this.panningController, this.selectionController, this.navigationController, this.peleTraits);
                break;
            case SINGLE:
                this.activeController = this.singleController;
                // The single-item layout adds the frozen-single and overlay-video controllers
                // ahead of the single controller that becomes the active one.
                controller = new CompositeController(this.whisperPlayController, this.freezedSingleController, this.overlayVideoController, this.singleController, this.navigationController, this.peleTraits);
                break;
            case ZOOM:
                this.activeController = this.zoomController;
                controller = new CompositeController(this.whisperPlayController, this.zoomController, this.navigationController, this.peleTraits);
                break;
            default:
                // Any layout type not listed above has no composite, so it fails immediately
                // rather than returning a controller that handles nothing.
                throw new RuntimeException(String.format("no controller defined for layoutType = %s", layout.getType()));
        }

        // The active controller is chosen per case above (panning for grid and mosaic, single,
        // zoom), and it is registered so the renderer runs it.
        this.galleryRenderer.addRunnable(this.activeController);
        return controller;
    }

    protected abstract WhisperPlayConnectionManager getWhisperPlayConnectionManager();

    @Override
    public final float getTopOffset(boolean addPadding) {
        // With padding requested the offset is always 0, so `getTopOffset(true)` returns 0
        // whatever the base class would give. Without padding it defers to the base class.
        return addPadding ? 0.0F : super.getTopOffset(addPadding);
    }
}
