/*
 * Upload service listener that turns folder upload progress into AutoSaveStartedEvent and
 * AutoSaveCompletedEvent posts on the global messaging bus. It also holds the filter built for the
 * camera tag property. Upload state and byte counts are ignored.
 */
package com.amazon.gallery.framework.network.watchdog;

import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.kindle.notifications.NotificationState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.network.multiqueueuploader.AutoSaveCompletedEvent;
import com.amazon.gallery.framework.network.multiqueueuploader.AutoSaveStartedEvent;

/**
 * Auto-save: the upload service uploads the items of the camera folders, and this tells the
 * messaging bus when it starts and finishes going through a folder.
 */
public class AutoSaveManager implements WhisperUploadService.WhisperUploadNotificationListener {
    /**
     * Built once with the manager from TagProperty.CAMERA; the getter returns this same instance
     * every time.
     */
    private final UploadFilter uploadFilter = new UploadFilter(TagProperty.CAMERA);

    public final UploadFilter getUploadFilter() {
        return uploadFilter;
    }

    /**
     * The upload service reports 1 of n+1 before the first of n items and n+1 of n+1 after the
     * last; the items the user queued come without an album.
     */
    @Override
    public final void onUploadProgressChanged(Tag album, int current, int total) {
        // Returning early keeps uploads that come without an album from posting any auto-save
        // event.
        if (album == null) {
            return;
        }
        if (current == 1) {
            GlobalMessagingBus.post(new AutoSaveStartedEvent());
        }
        // This is not an else, so with a total of 1 the value 1 posts both events. Example: 3
        // items give a total of 4; current 1 posts the started event, current 4 posts the
        // completed event, and 2 and 3 post nothing.
        if (current == total) {
            GlobalMessagingBus.post(new AutoSaveCompletedEvent());
        }
    }

    /**
     * A folder's start and end come with the progress.
     */
    @Override
    public final void onUploadStateChanged(Tag album, NotificationState state) {
    }

    @Override
    public final void onUploadBytesChanged(Tag album, long uploaded, long total) {
    }
}
