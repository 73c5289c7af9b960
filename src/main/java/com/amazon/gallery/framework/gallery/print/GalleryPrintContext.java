/*
 * A print context is given an activity and a share store, prints the chosen items using files from
 * that store, and is released with destroyPrintContext.
 */
package com.amazon.gallery.framework.gallery.print;

import android.app.Activity;

import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.List;

/**
 * Prints media items through the device's print service.
 */
public interface GalleryPrintContext {
    void setContext(Activity context);

    /**
     * @param shareStore prepares the items' files for printing
     */
    void setShareStore(ShareStore shareStore);

    void prepareItemsToPrint(List<MediaItem> selectedItems);

    /**
     * Lets go of the print service.
     */
    void destroyPrintContext();
}
