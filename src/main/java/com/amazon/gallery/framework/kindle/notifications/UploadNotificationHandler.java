/*
 * Bundles what the upload notifications need with two notifications, one for the manual queue and
 * one for the auto-save queue, and wires both to an upload service. registerNotifications and
 * deregisterNotifications always act on both together, so both notification fields must be set
 * before either is called.
 */
package com.amazon.gallery.framework.kindle.notifications;

import android.content.Context;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.watchdog.WhisperUploadService;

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

    /**
     * The notifications receive their buttons' broadcasts and the service's progress.
     */
    public final void registerNotifications(WhisperUploadService uploadService) {
        manualNotif.register();
        autoSaveNotif.register();
        // The service only takes them as listeners here; deregisterNotifications calls unregister
        // on each but never removes them from the service.
        uploadService.registerListener(manualNotif);
        uploadService.registerListener(autoSaveNotif);
    }

    public final void deregisterNotifications() {
        manualNotif.unregister();
        autoSaveNotif.unregister();
    }
}
