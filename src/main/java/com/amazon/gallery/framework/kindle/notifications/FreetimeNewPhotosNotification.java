/*
 * Posts a notification telling the user that new photos arrived from the named owner, and tapping
 * it fires the "com.amazon.photos.LAUNCH_PHOTOS" activity action. Title and subtitle fill both the
 * collapsed view and the expanded big-text style. The newest file in the given directory supplies
 * a large-icon thumbnail when its path ends in ".jpg" or ".mp4". Any other file, or an empty
 * directory, leaves only the camera small icon.
 */
package com.amazon.gallery.framework.kindle.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.v4.app.NotificationCompat;

import com.amazon.gallery.foundation.utils.file.FolderUtil;
import com.amazon.photos.R;

import java.io.File;

public final class FreetimeNewPhotosNotification {
    /**
     * Width and height in pixels of the JPEG large-icon thumbnail; the video branch does not use
     * it.
     */
    private static int NOTIFICATION_ICON_SIZE = 64;

    public static void createUnseenNotification(Context context, String ownerName, File directory) {
        Resources resources = context.getResources();
        String subtitle = resources.getString(R.string.adrive_gallery_common_freetime_new_photos_subtitle, new Object[]{ownerName});
        String title = resources.getString(R.string.adrive_gallery_common_freetime_new_photos_title);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        Intent intent = new Intent("com.amazon.photos.LAUNCH_PHOTOS");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(subtitle);
        bigTextStyle.setBigContentTitle(title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        NotificationCompat.Builder styledBuilder = builder.setStyle(bigTextStyle);
        // Request code 0 and flags 0, so every call asks for the same PendingIntent for this
        // action.
        styledBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        File mostRecentFileInDirectory = FolderUtil.getMostRecentFileInDirectory(directory);
        Bitmap bitmap = null;
        if (mostRecentFileInDirectory != null) {
            // The suffix test is case-sensitive, so a file ending in ".JPG" or ".MP4" gets no
            // thumbnail and the notification has no large icon.
            if (mostRecentFileInDirectory.getPath().endsWith(".jpg")) {
                bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mostRecentFileInDirectory.getAbsolutePath()), NOTIFICATION_ICON_SIZE, NOTIFICATION_ICON_SIZE);
            } else if (mostRecentFileInDirectory.getPath().endsWith(".mp4")) {
                bitmap = ThumbnailUtils.createVideoThumbnail(mostRecentFileInDirectory.getAbsolutePath(), 1);
            }
        }
        if (bitmap != null) {
            styledBuilder.setLargeIcon(bitmap);
        }
        styledBuilder.setSmallIcon(R.drawable.camera_icon);
        Notification notification = styledBuilder.build();
        // FLAG_INSISTENT | FLAG_AUTO_CANCEL
        notification.flags = 20;
        // The ID comes from the directory, so a second call for the same directory replaces the
        // earlier notification rather than adding another.
        notificationManager.notify(directory.hashCode(), notification);
    }
}
