/*
 * Saves the selected cloud-only items into the device's public pictures folder. execute checks the
 * selection, connectivity and demo mode, then looks up each item's original address inside a
 * blocking spinner dialog. The dialog's post-execute task passes the items and addresses, kept in
 * matching order, to download. download opens one batch transaction, adds a request for each item
 * that got an address, commits the batch and reports the action as done at once, while the
 * transfers go on in the download manager. saveCallback serves the whole batch and only logs
 * failures.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import com.amazon.gallery.foundation.utils.async.BlockingSpinnerDialog;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.download.CustomDownloadId;
import com.amazon.gallery.framework.network.download.DownloadTransaction;
import com.amazon.gallery.framework.network.download.FileDownloadCallback;
import com.amazon.gallery.framework.network.download.GalleryDownloadManager;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves cloud media items to the device: their originals are fetched through the download service
 * as one batch into the pictures folder, and the service hands each finished file to the app's
 * callback service (AmzCallbackService), which names it, has it scanned and joins it with its cloud
 * item, or, for a lenticular photo, which the media scanner does not take, splits its frames.
 */
public class DownloadAction extends MediaItemAction {
    private static final String TAG = DownloadAction.class.getName();

    /**
     * The only event this action reports to the profiler, sent once for each committed batch.
     */
    private enum MetricsEvent {
        DownloadItems
    }

    /**
     * Collects what the action is made of.
     */
    public static final class Builder {
        public Activity context;
        public ViewManager viewManager;
        public NetworkConnectivity networkConnectivity;
        public PhotosDemoManager photosDemoManager;
        public MediaItemDao mediaItemDao;
        public RestClient restClient;
        public GalleryDownloadManager downloadManager;

        public final DownloadAction build() {
            return new DownloadAction(this);
        }
    }

    private final RestClient restClient;
    private final GalleryDownloadManager downloadManager;

    /**
     * Only the client and download manager are kept here; context, connectivity and demo manager
     * go to the base class.
     */
    private DownloadAction(Builder builder) {
        super(builder.context, builder.networkConnectivity, builder.photosDemoManager,
                R.string.adrive_gallery_common_action_download);
        this.restClient = builder.restClient;
        this.downloadManager = builder.downloadManager;
    }

    /**
     * Only items that are in the cloud and not on the device can be saved.
     */
    @Override
    protected final boolean isValid(MediaItem mediaItem) {
        return mediaItem != null && MediaItemUtil.isCloudMediaItem(mediaItem) && !MediaItemUtil.isLocalMediaItem(mediaItem);
    }

    @Override
    public final void execute(final List<MediaItem> mediaItems) {
        // A true result from promptIfOffline stops the action before any address is fetched, and
        // it is asked only after the selection passed canExecute.
        if (!canExecute(mediaItems) || networkConnectivity.promptIfOffline(context)) {
            return;
        }
        if (photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(context);
            return;
        }
        final List<MediaItem> toDownload = new ArrayList<MediaItem>(mediaItems);
        final List<String> urls = new ArrayList<String>();
        // The address lookups may reach the network, so they run in the dialog's task rather than
        // in execute; a failed lookup adds null, which keeps urls the same length as the items.
        final BlockingSpinnerDialog dialog = new BlockingSpinnerDialog(context, new Runnable() {
            @Override
            public void run() {
                for (MediaItem mediaItem : toDownload) {
                    urls.add(PrepareMediaItemsHelper.getOriginalUrl(restClient, mediaItem));
                }
            }
        });
        // Runs after the lookups, so urls is complete when download reads it.
        dialog.setPostExecuteTask(new Runnable() {
            @Override
            public void run() {
                download(toDownload, urls);
            }
        });
        dialog.execute();
    }

    /**
     * Hands the items to the download service as one batch, each into the pictures folder, which is
     * the batch's own address.
     */
    private void download(List<MediaItem> mediaItems, List<String> urls) {
        // mkdirs makes the folder and any missing parents; its result is not checked, so a folder
        // that already exists, or one that cannot be made, lets the batch go on.
        final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        // The batch key ties every request to this transaction and is built from the clock, so a
        // start at 1700 ms gives download-1700.
        final String batch = "download-" + System.currentTimeMillis();
        // The batch's own id has no object id and takes the folder's file URI as its destination;
        // saveCallback is registered here once for the whole batch.
        final DownloadTransaction transaction = downloadManager.startDownload(
                new CustomDownloadId(batch, null, MediaType.PHOTO, CustomDownloadId.RequestType.ORIGINAL, 0, 0, true),
                saveCallback, Uri.fromFile(folder).toString(), null);
        for (int i = 0; i < mediaItems.size(); i++) {
            final MediaItem mediaItem = mediaItems.get(i);
            // Items whose address lookup failed are skipped without a message, so a batch of three
            // items with one null address downloads two files.
            if (urls.get(i) != null) {
                // Each file is named after its item inside the pictures folder, so two items with
                // the same name get the same path; lenticular items get false in the last flag,
                // all others true, as the batch id does.
                downloadManager.addDownloadRequest(new CustomDownloadId(batch, mediaItem.getObjectId(), mediaItem.getType(),
                        CustomDownloadId.RequestType.ORIGINAL, 0, 0, mediaItem.getGroupType() != GroupType.LENTICULAR), urls.get(i),
                        new File(folder, mediaItem.getName()).getAbsolutePath(), transaction);
            }
        }
        // The commit comes after every request has been added, so the batch goes out with all of
        // its items in it.
        downloadManager.commitDownloadRequest(transaction);
        // The profiler stays null until setProfiler is called on the action.
        if (profiler != null) {
            profiler.trackEvent(MetricsEvent.DownloadItems);
        }
        // Posted as soon as the batch is committed, not when the files arrive, so listeners hear
        // of the action before any download ends.
        GlobalMessagingBus.post(new ActionCompleteEvent());
    }

    /**
     * The callback service does the work of each finished download; a failed one is logged.
     */
    private final FileDownloadCallback saveCallback = new FileDownloadCallback() {
        @Override
        public void onDownloadCompleted(CustomDownloadId customDownloadId, File file) {
        }

        @Override
        public void onDownloadFail(CustomDownloadId customDownloadId, String reason) {
            // Only the object id and the reason are logged; the item is not retried.
            GLogger.w(TAG, "Download of %s failed: %s", customDownloadId.getMediaItemObjectId(), reason);
        }
    };
}
