/*
 * Offers a Save menu action for the inking overlay that saves nothing itself. execute only posts a
 * SaveImageEvent on the global bus, and the registered overlay controller handles that event by
 * saving its focused item with the drawn notes. The action accepts every item and drawable but no
 * tag, and it never checks the selection.
 */
package com.amazon.gallery.thor.nitro;

import android.app.Activity;

import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.photos.R;

import java.util.List;

/**
 * Action to save image drawn by ink
 */
public final class SaveAction extends MediaItemAction {

    public SaveAction(Activity activity) {
        // The same string resource serves as the title here and as the format for the per-item
        // label below.
        super(activity, null, null, R.string.adrive_gallery_common_actionbar_save);
    }

    @Override
    protected boolean isValid(MediaItemDrawable mediaItemDrawable) {
        return true;
    }

    @Override
    protected boolean isValid(MediaItem item) {
        return true;
    }

    @Override
    protected boolean isValid(Tag tag) {
        return false;
    }

    @Override
    protected String getMenuItemLabel(MediaItemDrawable mediaItemDrawable) {
        // The item's name is passed as the format argument to the save string.
        return context.getString(R.string.adrive_gallery_common_actionbar_save, mediaItemDrawable.getMediaItem().getName());
    }

    @Override
    public boolean canExecute(List<MediaItem> items) {
        // The note bar selects nothing: the overlay's own item is saved.
        return true;
    }

    @Override
    public void execute(List<MediaItem> items) {
        // The item list is ignored, and the event carries no data.
        GlobalMessagingBus.post(new SaveImageEvent());
    }

}
