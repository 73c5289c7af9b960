/*
 * Contextual action bar for Nitro with a single save action on the nitro_cab_menu save button,
 * titled through NitroCabTitleUpdator. Back presses are handed to the Nitro overlay controller
 * passed in.
 */
package com.amazon.gallery.thor.app.ui.cab;

import amazon.widget.HeaderModeViewContainer;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.thor.nitro.NitroOverlayController;
import com.amazon.gallery.thor.nitro.SaveAction;
import com.amazon.photos.R;

/**
 * An implementation of the CAB for Nitro
 */
public class NitroContextBar extends MediaItemContextBar {
    private final NitroOverlayController nitroOverlay;

    public NitroContextBar(BeanAwareActivity activity, HeaderModeViewContainer headerModeContainer, NitroOverlayController nitroOverlay) {
        super(activity, headerModeContainer, R.menu.nitro_cab_menu, new NitroCabTitleUpdator(activity));
        addAction(R.id.save_button, new SaveAction(activity));
        this.nitroOverlay = nitroOverlay;
    }

    @Override
    protected boolean handleBackClick() {
        // Back is delegated to the overlay, and true is returned in every case.
        nitroOverlay.handleOnBackPressed();
        return true;
    }

    @Override
    protected int getAlphaTarget(int numOfSelectables) {
        // Returns the same alpha target whatever the selection count.
        return 153;
    }
}
