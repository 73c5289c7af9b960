/*
 * Shows a dialog for exactly one item. The item's name is the title, and the message holds its
 * creation date, width and height.
 */
package com.amazon.gallery.framework.kindle.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.DateFormat;

import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.photos.R;

import java.util.List;

/**
 * Shows one item's details: its name, when it was taken and its size.
 */
public class InfoAction extends MediaItemAction {

    public InfoAction(Activity context, NetworkConnectivity networkConnectivity, PhotosDemoManager photosDemoManager) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_actionbar_info);
    }

    @Override
    public final boolean canExecute(List<MediaItem> selection) {
        // Only a one-item selection qualifies: a null list or two items give false before the base
        // checks run.
        return selection != null && selection.size() == 1 && super.canExecute(selection);
    }

    @Override
    public final void execute(List<MediaItem> mediaItems) {
        // Checked again here, so a direct call with an invalid list does nothing.
        if (!canExecute(mediaItems)) {
            return;
        }
        final MediaItem mediaItem = mediaItems.get(0);
        // The date uses the user's locale date format; java.text.DateFormat.format accepts the
        // millisecond count as a Number.
        final String details = context.getString(R.string.adrive_gallery_common_info_details,
                DateFormat.getDateFormat(context).format(mediaItem.getDateCreatedMs()),
                mediaItem.getWidth(), mediaItem.getHeight());
        // A null listener on the positive button just lets the dialog close.
        new AlertDialog.Builder(context)
                .setTitle(mediaItem.getName())
                .setMessage(details)
                .setPositiveButton(R.string.adrive_gallery_common_dialog_positive, null)
                .show();
    }
}
