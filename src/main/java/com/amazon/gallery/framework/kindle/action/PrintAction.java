/*
 * Sends the selected photos to the print context, after refusing demo mode; videos and other types
 * are not valid items.
 */
package com.amazon.gallery.framework.kindle.action;

import android.app.Activity;

import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.print.GalleryPrintContext;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.photos.R;

import java.util.List;

/**
 * Prints the selected photos through the device's print context.
 */
public class PrintAction extends MediaItemAction {
    private final GalleryPrintContext printContext;
    private final ShareStore shareStore;

    public PrintAction(Activity context, NetworkConnectivity networkConnectivity, PhotosDemoManager photosDemoManager,
                       GalleryPrintContext printContext, ShareStore shareStore) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_actionbar_print);
        this.printContext = printContext;
        this.shareStore = shareStore;
    }

    @Override
    protected final boolean isValid(MediaItem mediaItem) {
        // With no print context given, every item is rejected.
        return printContext != null && mediaItem != null && mediaItem.getType() == MediaType.PHOTO;
    }

    @Override
    public final void execute(List<MediaItem> mediaItems) {
        if (!canExecute(mediaItems)) {
            return;
        }
        // The demo check follows the selection check, so an invalid selection returns quietly even
        // in demo mode.
        if (photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(context);
            return;
        }
        // The screen and share store are set on each call, before prepareItemsToPrint, so the
        // print context works with this action's screen and store rather than ones set earlier.
        printContext.setContext(context);
        printContext.setShareStore(shareStore);
        printContext.prepareItemsToPrint(mediaItems);
    }
}
