/*
 * Each state carries the string resource of the notification title, which UploadNotification
 * formats with the current item number and the item total. Only ACTIVE makes the notification
 * ongoing, so the user can dismiss it in every other state.
 */
package com.amazon.gallery.framework.kindle.notifications;

import com.amazon.photos.R;

/**
 * What an upload queue's notification says, and its title.
 */
public enum NotificationState {
    ACTIVE(R.string.adrive_gallery_common_notification_upload_active),
    PAUSED(R.string.adrive_gallery_common_notification_upload_paused),
    NO_SPACE(R.string.adrive_gallery_common_notification_cloud_drive_full),
    NO_NETWORK(R.string.adrive_gallery_common_notification_no_network_connection),
    WAITING_FOR_WIFI(R.string.adrive_gallery_common_notification_waiting_for_wifi),
    UNKNOWN_PROBLEM(R.string.adrive_gallery_common_notification_upload_error),
    COMPLETE(R.string.adrive_gallery_common_notification_upload_complete),
    CANCELED(R.string.adrive_gallery_common_notification_upload_canceled);

    /**
     * The title's string, formatted with the current item and the total.
     */
    final int title;

    NotificationState(int title) {
        this.title = title;
    }
}
