/*
 * Marks each chosen device-only item as pending upload in the item store, then starts the upload
 * service and posts a completion event. The checks run in a fixed order: a valid selection, then
 * an active account, then demo mode. The first check that fails ends the call with nothing queued.
 */
package com.amazon.gallery.framework.kindle.action;

import android.app.Activity;
import android.content.Intent;

import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;
import com.amazon.gallery.thor.app.service.WhisperUploadBeanService;
import com.amazon.photos.R;

import java.util.List;

/**
 * Queues the selected device items for upload and starts the upload service, which uploads
 * pending items whether or not auto-save is on. Without an account the user is asked to sign in.
 */
public class ManualUploadAction extends MediaItemAction {
    private final RestClient restClient;
    private final MediaItemDao mediaItemDao;
    private final ActiveAccountAccessor accountAccessor;

    public ManualUploadAction(Activity context, NetworkConnectivity networkConnectivity, PhotosDemoManager photosDemoManager,
                              RestClient restClient, MediaItemDao mediaItemDao, ActiveAccountAccessor accountAccessor) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_actionbar_upload);
        this.restClient = restClient;
        this.mediaItemDao = mediaItemDao;
        this.accountAccessor = accountAccessor;
    }

    /**
     * Items on the device that are not in the cloud yet.
     */
    @Override
    protected final boolean isValid(MediaItem mediaItem) {
        // An item already in the cloud is rejected even when it is also on the device, so it is
        // not queued again.
        return mediaItem != null && MediaItemUtil.isLocalMediaItem(mediaItem) && !MediaItemUtil.isCloudMediaItem(mediaItem);
    }

    @Override
    public final void execute(List<MediaItem> mediaItems) {
        if (!canExecute(mediaItems)) {
            return;
        }
        if (!accountAccessor.hasActiveAccount()) {
            // Sends the user to sign in. The selection is dropped, so the action must be run again
            // afterwards.
            context.startActivity(new Intent("com.amazon.dcp.sso.AddAccount"));
            return;
        }
        // Checked after the account, so a demo device without an account sees the sign-in screen
        // rather than the warning.
        if (photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(context);
            return;
        }
        for (MediaItem mediaItem : mediaItems) {
            // Every item is stored as pending before the service is started.
            mediaItem.setSyncState(SyncState.PENDING);
            mediaItemDao.saveCloudFields(mediaItem, true);
        }
        context.startService(new Intent(context, WhisperUploadBeanService.class));
        // The event goes out once the service has been asked to start, not when the upload ends.
        GlobalMessagingBus.post(new ActionCompleteEvent());
    }
}
