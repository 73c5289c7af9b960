/*
 * Manual-queue form of the upload notification, which adds a cancel button and a CANCEL broadcast
 * to the base class's behaviour. updateNotification builds the cancel PendingIntent once on the
 * shared factory and gets the RemoteViews. It then picks the title, text and enabled controls from
 * notificationState and passes them to updateBuilder. handleIntent lets the base class handle each
 * broadcast first. On CANCEL it posts an UploadActionEvent to the global bus, switches to
 * CANCELED, redraws and logs a metric.
 */
package com.amazon.gallery.framework.kindle.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.multiqueueuploader.QueueType;
import com.amazon.gallery.framework.network.multiqueueuploader.UploadActionEvent;
import com.amazon.gallery.framework.network.multiqueueuploader.UploadControlAction;
import com.amazon.photos.R;

public final class ManualUploadNotification extends UploadNotification {
    public ManualUploadNotification(Context context, QueueType queueType, DiskStore diskStore, RestClient restClient, Profiler profiler) {
        super(context, queueType, diskStore, restClient, profiler);
    }

    @Override
    protected final IntentFilter getIntentFilter() {
        // Adds CANCEL to the base filter; without it the filter would not match the broadcast sent
        // by the cancel button.
        IntentFilter intentFilter = super.getIntentFilter();
        intentFilter.addAction(UploadControlAction.CANCEL.toString());
        return intentFilter;
    }

    @Override
    public final void updateNotification() {
        UploadNotificationFactory uploadNotificationFactory = this.uploadNotificationFactory;
        // The cancel PendingIntent is built once and cached on the factory. Using
        // queueType.hashCode() as the request code keeps each queue type's PendingIntent separate.
        // Otherwise, with flag 0, a second queue would get the first one back, still carrying the
        // old queueType extra.
        if (uploadNotificationFactory.pendingCancelIntent == null) {
            Intent cancelIntent = new Intent(UploadControlAction.CANCEL.toString()).putExtra("queueType", uploadNotificationFactory.queueType);
            uploadNotificationFactory.pendingCancelIntent = PendingIntent.getBroadcast(uploadNotificationFactory.context, uploadNotificationFactory.queueType.hashCode(), cancelIntent, 0);
        }
        RemoteViews uploadNotification = uploadNotificationFactory.getUploadNotification();
        if (uploadNotificationFactory.pendingCancelIntent != null) {
            uploadNotification.setOnClickPendingIntent(R.id.notification_cancel_button, uploadNotificationFactory.pendingCancelIntent);
        }
        // The cancel button is made visible on every redraw; only the COMPLETE and CANCELED cases
        // below pass false for it through enableView.
        uploadNotification.setViewVisibility(R.id.notification_cancel_button, View.VISIBLE);
        String title;
        String text;
        switch (this.notificationState) {
            case ACTIVE:
                title = String.format(this.context.getString(R.string.adrive_gallery_common_notification_upload_active), new Object[]{Long.valueOf(this.uploadStatus.getCurrentItemNumber()), Long.valueOf(this.uploadStatus.getTotalItems())});
                // Byte counts are divided by 1048576 to give MiB, e.g. 5,242,880 of 10,485,760
                // bytes formats as 5.0 of 10.0.
                text = String.format(this.context.getString(R.string.adrive_gallery_common_notification_progress), new Object[]{Double.valueOf(((double) this.uploadStatus.getUploadedBytes()) / 1048576.0d), Double.valueOf(((double) this.uploadStatus.getTotalBytes()) / 1048576.0d)});
                enableView(uploadNotification, R.id.notification_pause_button, true);
                break;
            case PAUSED:
                title = String.format(this.context.getString(R.string.adrive_gallery_common_notification_upload_paused), new Object[]{Long.valueOf(this.uploadStatus.getCurrentItemNumber()), Long.valueOf(this.uploadStatus.getTotalItems())});
                text = String.format(this.context.getString(R.string.adrive_gallery_common_notification_progress), new Object[]{Double.valueOf(((double) this.uploadStatus.getUploadedBytes()) / 1048576.0d), Double.valueOf(((double) this.uploadStatus.getTotalBytes()) / 1048576.0d)});
                enableView(uploadNotification, R.id.notification_resume_button, true);
                break;
            case NO_SPACE:
                title = this.context.getString(R.string.adrive_gallery_common_notification_cloud_drive_full);
                text = this.context.getString(R.string.adrive_gallery_common_notification_upload_full_message);
                enableView(uploadNotification, R.id.notification_manage_account, false);
                break;
            case NO_NETWORK:
                title = this.context.getString(R.string.adrive_gallery_common_notification_no_network_connection);
                text = this.context.getString(R.string.adrive_gallery_common_notification_upload_resume_message);
                break;
            case WAITING_FOR_WIFI:
                title = this.context.getString(R.string.adrive_gallery_common_notification_waiting_for_wifi);
                text = this.context.getString(R.string.adrive_gallery_common_notification_upload_resume_message);
                break;
            case UNKNOWN_PROBLEM:
                title = this.context.getString(R.string.adrive_gallery_common_notification_upload_error);
                // Items left equal total minus (current − 1). With 10 items and item 4 current,
                // the subtitle shows 7, counting items 4 through 10.
                text = String.format(this.context.getString(R.string.adrive_gallery_common_notification_upload_error_subtitle), new Object[]{Long.valueOf(this.uploadStatus.getTotalItems() - (this.uploadStatus.getCurrentItemNumber() - 1))});
                enableView(uploadNotification, R.id.notification_resume_button, true);
                // The failure metric is tracked on every redraw made while in this state, not once
                // per failure.
                this.profiler.trackEvent(MetricsEvent.ManualUploadFailNotificationDisplayed);
                break;
            case COMPLETE:
                title = this.context.getString(R.string.adrive_gallery_common_notification_upload_complete);
                // The count uses getRealCurrentItemNumber() − 1 and the size uses total bytes. A
                // real current item of 11 with 20,971,520 total bytes reports 10 items and 20.0
                // MiB.
                text = String.format(this.context.getString(R.string.adrive_gallery_common_notification_upload_complete_subtitle), new Object[]{Long.valueOf(this.uploadStatus.getRealCurrentItemNumber() - 1), Double.valueOf(((double) this.uploadStatus.getTotalBytes()) / 1048576.0d)});
                enableView(uploadNotification, R.id.notification_cancel_button, false);
                enableView(uploadNotification, R.id.progress_bar, false);
                break;
            case CANCELED:
                title = this.context.getString(R.string.adrive_gallery_common_notification_upload_canceled);
                // Reports items done as current − 1 against the total, plus bytes actually
                // uploaded. Current 4 of 10 with 3,145,728 bytes sent gives 3, 10 and 3.0.
                text = String.format(this.context.getString(R.string.adrive_gallery_common_notification_upload_canceled_subtitle), new Object[]{Long.valueOf(this.uploadStatus.getCurrentItemNumber() - 1), Long.valueOf(this.uploadStatus.getTotalItems()), Double.valueOf(((double) this.uploadStatus.getUploadedBytes()) / 1048576.0d)});
                enableView(uploadNotification, R.id.notification_cancel_button, false);
                enableView(uploadNotification, R.id.progress_bar, false);
                break;
            default:
                // A state without a case here throws instead of showing stale text, so a new
                // NotificationState value needs its own case.
                throw new UnsupportedOperationException("Notification state must have a state: " + this.notificationState);
        }
        updateBuilder(uploadNotification, title, text);
    }

    @Override
    protected final void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // The state is saved after the base class runs but before cancel handling. The metric then
        // records the state cancel was pressed from, not CANCELED.
        NotificationState notificationState = this.notificationState;
        UploadControlAction uploadControlAction = null;
        if (UploadControlAction.CANCEL.toString().equals(intent.getAction())) {
            uploadControlAction = UploadControlAction.CANCEL;
            // The cancel event goes out on the bus before the notification switches to CANCELED
            // and is redrawn.
            GlobalMessagingBus.post(new UploadActionEvent(this.queueType, uploadControlAction));
            updateNotificationState(NotificationState.CANCELED);
            updateNotification();
        }
        // The action is set only for CANCEL, so broadcasts handled only by the base class log no
        // metric here.
        if (uploadControlAction != null) {
            logMetric(uploadControlAction, notificationState);
        }
    }
}
