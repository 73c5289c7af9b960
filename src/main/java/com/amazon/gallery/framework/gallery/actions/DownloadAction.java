package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.download.CustomDownloadId;
import com.amazon.gallery.framework.network.download.GalleryDownloadManager;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.R;

import java.util.List;

/**
 * Saves cloud media items to the device: each item's original is fetched through the download
 * service, which lets the media scanner add it.
 */
public class DownloadAction extends MediaItemAction {
    private static final String TAG = DownloadAction.class.getName();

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
    public final void execute(List<MediaItem> mediaItems) {
        if (!canExecute(mediaItems) || networkConnectivity.promptIfOffline(context)) {
            return;
        }
        if (photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(context);
            return;
        }
        final String batch = "download-" + System.currentTimeMillis();
        for (final MediaItem mediaItem : mediaItems) {
            download(batch, mediaItem);
        }
        if (profiler != null) {
            profiler.trackEvent(MetricsEvent.DownloadItems);
        }
        GlobalMessagingBus.post(new ActionCompleteEvent());
    }

    /**
     * Asks the cloud for the item's address, then hands it to the download service.
     */
    private void download(final String batch, final MediaItem mediaItem) {
        try {
            NetworkExecutor.getInstance().executeForeground(restClient.getMediaItemOriginalURLOperation(
                    mediaItem.getObjectId(), SennaMediaType.valueOf(mediaItem.getType().name())),
                    new NetworkExecutor.ResultHandler<String>() {
                        @Override
                        public void onSuccess(String url) {
                            downloadManager.addSingleItemDownloadRequest(
                                    new CustomDownloadId(batch, mediaItem.getObjectId(), mediaItem.getType(),
                                            CustomDownloadId.RequestType.ORIGINAL, 0, 0, true),
                                    url, mediaItem.getName(), mediaItem.getName(), null);
                        }

                        @Override
                        public void onFailure(TerminalException e) {
                            GLogger.ex(TAG, "No address to download " + mediaItem.getObjectId() + " from", e);
                        }
                    });
        } catch (InvalidParameterException e) {
            GLogger.ex(TAG, "Can't download " + mediaItem.getObjectId(), e);
        }
    }
}
