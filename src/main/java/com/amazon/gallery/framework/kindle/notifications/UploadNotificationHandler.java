package com.amazon.gallery.framework.kindle.notifications;

import android.content.Context;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.network.http.rest.RestClient;

/**
 * Holds the notifications of the manual and the auto-save upload queues, which the upload service
 * makes and registers while it runs.
 */
public class UploadNotificationHandler {
    public final Context context;
    public final DiskStore diskStore;
    public final RestClient restClient;
    public final Profiler profiler;
    public UploadNotification manualNotif;
    public UploadNotification autoSaveNotif;

    public UploadNotificationHandler(Context context, DiskStore diskStore, RestClient restClient, Profiler profiler) {
        this.context = context;
        this.diskStore = diskStore;
        this.restClient = restClient;
        this.profiler = profiler;
    }

    public final void registerNotifications() {
        manualNotif.register();
        autoSaveNotif.register();
    }

    public final void deregisterNotifications() {
        manualNotif.unregister();
        autoSaveNotif.unregister();
    }
}
