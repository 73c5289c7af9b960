/*
 * Builds a new RemoteViews of the upload layout on each call, so filling one never changes a
 * notification shown earlier. The context and queue type are kept in fields, and
 * pendingCancelIntent starts as null.
 */
package com.amazon.gallery.framework.kindle.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.amazon.gallery.framework.network.multiqueueuploader.QueueType;
import com.amazon.photos.R;

/**
 * Makes the views of an upload queue's notification, and keeps its button intents.
 */
public class UploadNotificationFactory {
    final Context context;
    final QueueType queueType;
    PendingIntent pendingCancelIntent;

    public UploadNotificationFactory(Context context, QueueType queueType) {
        this.context = context;
        this.queueType = queueType;
    }

    public final RemoteViews getUploadNotification() {
        return new RemoteViews(context.getPackageName(), R.layout.upload_notification);
    }
}
