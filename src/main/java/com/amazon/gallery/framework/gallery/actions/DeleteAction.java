/*
 * execute checks the selection and demo mode, asks for confirmation, and on approval passes the
 * items to executeWithoutDialog. That method runs delete behind a blocking spinner, then reports
 * the result to the listener, posts ActionCompleteEvent and runs the callback. delete handles each
 * item in turn: the local file first, then its media store row when the metadata names one, then
 * the DAO's local fields.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.amazon.gallery.foundation.utils.async.BlockingSpinnerDialog;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.gallery.metrics.EngagementMetrics;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes media items from the device: their files, their media store entries and their device
 * fields in the DAO. An item that also has a cloud copy stays as a cloud item.
 */
public class DeleteAction extends MediaItemAction {
    private static final String TAG = DeleteAction.class.getName();
    /**
     * A metadata key whose value, when present, is parsed as the content URI of the item's media
     * store row.
     */
    private static final String MEDIA_STORE_URI = "media-store.uri";

    private enum MetricsEvent {
        DeleteItems
    }

    /**
     * Told whether a delete ran.
     */
    public interface DeleteActionListener {
        void onDeleteExecuted(boolean deleted);
    }

    private final DialogManager dialogManager;
    private final MediaItemDao mediaItemDao;
    /**
     * Not final, because setEngagementProfiler can replace it; nothing in this class reads it.
     */
    private EngagementMetrics engagementMetrics;
    private DeleteActionListener actionListener;

    public DeleteAction(Activity context, ViewManager viewManager, DialogManager dialogManager,
            NetworkConnectivity networkConnectivity, PhotosDemoManager photosDemoManager, MediaItemDao mediaItemDao,
            TagDao tagDao, SortTypeDao sortTypeDao, RestClient restClient, MediaStoreHelper mediaStoreHelper,
            EngagementMetrics engagementMetrics) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_action_delete);
        this.dialogManager = dialogManager;
        this.mediaItemDao = mediaItemDao;
        this.engagementMetrics = engagementMetrics;
    }

    public final void setEngagementProfiler(EngagementMetrics engagementMetrics) {
        this.engagementMetrics = engagementMetrics;
    }

    public final void setActionListener(DeleteActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Only items on the device can be deleted here.
     */
    @Override
    protected final boolean isValid(MediaItem mediaItem) {
        // Null items and items without a device copy fail this check, which delete counts as a
        // failure.
        return mediaItem != null && MediaItemUtil.isLocalMediaItem(mediaItem);
    }

    /**
     * Asks for confirmation, then deletes the items.
     */
    @Override
    public final void execute(final List<MediaItem> mediaItems) {
        // If the inherited check rejects the selection, the method stops before any dialog.
        if (!canExecute(mediaItems)) {
            return;
        }
        // In demo mode a warning is shown and nothing is deleted.
        if (photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(context);
            return;
        }
        final AlertDialog dialog = dialogManager.createDialog(context,
                context.getString(R.string.adrive_gallery_common_action_delete),
                context.getString(R.string.adrive_gallery_common_dialog_negative),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // No callback is passed, so after the delete only the listener and the
                        // completion event fire.
                        executeWithoutDialog(mediaItems, null);
                    }
                });
        // The confirmation message is filled in with the item count.
        dialog.setMessage(context.getString(R.string.adrive_gallery_common_delete_confirmation, mediaItems.size()));
        dialog.show();
    }

    /**
     * Deletes the items off the main thread, then runs the callback on it.
     */
    public final void executeWithoutDialog(final List<MediaItem> mediaItems, final Runnable callback) {
        // Copied so that changes to the caller's list during the background run don't affect what
        // gets deleted.
        final List<MediaItem> toDelete = new ArrayList<MediaItem>(mediaItems);
        // A one-element array lets the background runnable pass its result to the post-execute
        // task, since captured locals must be final.
        final boolean[] deleted = {false};
        final BlockingSpinnerDialog dialog = new BlockingSpinnerDialog(context, new Runnable() {
            @Override
            public void run() {
                deleted[0] = delete(toDelete);
            }
        }, context.getString(R.string.adrive_gallery_common_delete_progress));
        dialog.setPostExecuteTask(new Runnable() {
            @Override
            public void run() {
                // The listener, the completion event and the callback run in that order, whether
                // or not every item was deleted.
                if (actionListener != null) {
                    actionListener.onDeleteExecuted(deleted[0]);
                }
                GlobalMessagingBus.post(new ActionCompleteEvent());
                if (callback != null) {
                    callback.run();
                }
            }
        });
        dialog.execute();
    }

    /**
     * @return true if every item was deleted
     */
    final boolean delete(List<MediaItem> mediaItems) {
        // It starts true, so an empty list reports success.
        boolean deleted = true;
        for (MediaItem mediaItem : mediaItems) {
            // Invalid items are skipped but make the whole result false, and the loop goes on with
            // the rest.
            if (!isValid(mediaItem)) {
                deleted = false;
                continue;
            }
            final File file = new File(mediaItem.getLocalPath());
            // A missing file counts as already gone, and the cleanup below still runs. When an
            // existing file can't be deleted, its media store row and DAO fields are left in
            // place.
            if (file.exists() && !file.delete()) {
                GLogger.w(TAG, "Can't delete %s", file);
                deleted = false;
                continue;
            }
            final String mediaStoreUri = mediaItem.getMetadata() == null ? null : mediaItem.getMetadata().get(MEDIA_STORE_URI);
            if (mediaStoreUri != null) {
                // The count of rows deleted is not checked.
                context.getContentResolver().delete(Uri.parse(mediaStoreUri), null, null);
            }
            // The DAO is updated last, and only once the file is gone.
            mediaItemDao.deleteLocalFields(mediaItem, true);
        }
        // One metric is recorded per call, not per item, even when nothing was deleted.
        if (profiler != null) {
            profiler.trackEvent(MetricsEvent.DeleteItems);
        }
        return deleted;
    }
}
