/*
 * Upload service that wires its dependencies from the application bean registry when created and
 * removes its registrations when destroyed. onCreate runs the base setup, calls init, prepares and
 * registers the upload notifications, subscribes to the global bus and installs an
 * UploadServiceForegroundHandler as the foreground handler. While subscribed, a cancel action on
 * the bus cancels that queue's uploads and clears its notification.
 */
package com.amazon.gallery.thor.app.service;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.notifications.ManualUploadNotification;
import com.amazon.gallery.framework.kindle.notifications.UploadNotification;
import com.amazon.gallery.framework.kindle.notifications.UploadNotificationHandler;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.multiqueueuploader.QueueType;
import com.amazon.gallery.framework.network.multiqueueuploader.UploadActionEvent;
import com.amazon.gallery.framework.network.multiqueueuploader.UploadControlAction;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;
import com.amazon.gallery.framework.network.watchdog.AutoSaveManager;
import com.amazon.gallery.framework.network.watchdog.WhisperUploadService;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.squareup.otto.Subscribe;

public class WhisperUploadBeanService extends WhisperUploadService {

    @Override
    public void onCreate() {
        // The base onCreate runs before the dependencies are fetched and passed to init.
        super.onCreate();
        NetworkExecutor networkExecutor = NetworkExecutor.getInstance();

        MediaItemDao mediaItemDao = ThorGalleryApplication.getBean(Keys.MEDIA_ITEM_DAO);
        TagDao tagDao = ThorGalleryApplication.getBean(Keys.TAG_DAO);
        NetworkConnectivity networkConnectivity = ThorGalleryApplication.getBean(Keys.NETWORK_CONNECTIVITY);
        RestClient restClient = ThorGalleryApplication.getBean(Keys.REST_CLIENT);
        ActiveAccountAccessor accountAccessor = ThorGalleryApplication.getBean(Keys.ACCOUNT_ACCESSOR);
        AutoSaveManager autoSaveManager = ThorGalleryApplication.getBean(Keys.AUTO_SAVE_MANAGER);
        Profiler profiler = ThorGalleryApplication.getBean(Keys.PROFILER);
        SortOrder sortOrder = new SortOrder("date_modified");
        sortOrder.setOrder(SortOrder.Order.DESC);

        init(networkExecutor,
                networkConnectivity,
                restClient,
                tagDao,
                mediaItemDao,
                accountAccessor,
                autoSaveManager,
                profiler);

        // The notification handler is shared through the bean registry, so its notifications may
        // already have been created; each is built only when still null, reusing the handler's
        // context, disk store, REST client and profiler.
        UploadNotificationHandler notificationHandler = ThorGalleryApplication.getBean(Keys.UPLOAD_NOTIFICATION_HANDLER);
        // create the notifications lazily before registering them
        if (notificationHandler.manualNotif == null) {
            notificationHandler.manualNotif = new ManualUploadNotification(notificationHandler.context, QueueType.MANUAL,
                    notificationHandler.diskStore, notificationHandler.restClient, notificationHandler.profiler);
        }
        if (notificationHandler.autoSaveNotif == null) {
            notificationHandler.autoSaveNotif = new UploadNotification(notificationHandler.context, QueueType.AUTO_SAVE,
                    notificationHandler.diskStore, notificationHandler.restClient, notificationHandler.profiler);
        }
        // Registration happens after both notification fields are set, so the cancel handler can
        // later use either one without a null check.
        notificationHandler.registerNotifications(this);

        GlobalMessagingBus.register(this);
        // Assigned to the inherited field, so each service instance gets its own handler tied to
        // the application context.
        foregroundServiceHandler = new UploadServiceForegroundHandler(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Base teardown runs first, then notifications are deregistered on the shared handler and
        // the bus subscription made in onCreate is removed.
        super.onDestroy();
        UploadNotificationHandler uploadNotificationHandler = ThorGalleryApplication.getBean(Keys.UPLOAD_NOTIFICATION_HANDLER);
        uploadNotificationHandler.deregisterNotifications();
        GlobalMessagingBus.unregister(this);
    }

    @Subscribe
    public void onCancelUploadActionEvent(UploadActionEvent event) {
        if (event.uploadControlAction == UploadControlAction.CANCEL) {
            cancelUpload(event.queueType);
            UploadNotificationHandler uploadNotificationHandler = ThorGalleryApplication.getBean(Keys.UPLOAD_NOTIFICATION_HANDLER);
            QueueType queueType = event.queueType;
            // The auto-save notification is cleared with true and the manual one with false; for
            // any other queue type the uploads are cancelled but no notification is cleared.
            if (queueType == QueueType.AUTO_SAVE) {
                uploadNotificationHandler.autoSaveNotif.clearNotification(true);
            } else if (queueType == QueueType.MANUAL) {
                uploadNotificationHandler.manualNotif.clearNotification(false);
            }
        }
    }
}
