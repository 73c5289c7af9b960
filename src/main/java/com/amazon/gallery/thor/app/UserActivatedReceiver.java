/*
 * Runs only outside FreeTime mode and alerts the parent about FreeTime profiles that have new
 * camera pictures. The profile list is filtered first. Each remaining profile then gets a
 * background task that posts a notification and sets a per-profile flag, so later filtering skips
 * that profile. When the current profile id is not 0, an ordered broadcast asks about new FreeTime
 * content, and a positive reply starts an asynchronous sync.
 */
package com.amazon.gallery.thor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.gallery.framework.kindle.notifications.FreetimeNewPhotosNotification;
import com.amazon.gallery.thor.di.AppKeys;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class UserActivatedReceiver extends BroadcastReceiver {
    public void onReceive(final Context context, Intent intent) {
        final ThorFreeTime freetime = ThorGalleryApplication.getBean(AppKeys.THOR_FREE_TIME);

        if (!freetime.isFreeTime()) {
            List<Integer> freetimeProfiles = freetime.getFreetimeProfiles();
            // Keep only profiles whose camera pictures the parent has not seen yet
            Iterator<Integer> iter = freetimeProfiles.iterator();
            // Removal goes through the iterator so the list can shrink while it is walked without
            // a ConcurrentModificationException.
            while (iter.hasNext()) {
                int i = iter.next();
                File camera = ThorFreeTime.getCameraFileFromProfileId(i);
                // A profile is dropped when its camera directory is missing, not a directory, or
                // empty, or when its parentSawPictureTaken flag is already true.
                boolean noCamera =
                    (camera == null || !camera.isDirectory() || camera.list().length == 0) ||
                        (freetime.getProfilePreferences(i).getBoolean("parentSawPictureTaken", false));
                if (noCamera) {
                    iter.remove();
                }
            }

            // Each profile runs on the shared thread pool, so notifications for several profiles
            // run in parallel and may finish after onReceive returns.
            for (final int i : freetimeProfiles) {
                new AsyncTask() {
                    protected final Object doInBackground(Object[] objects) {
                        FreetimeNewPhotosNotification.createUnseenNotification(context,
                            freetime.getOwnerName(i), ThorFreeTime.getCameraFileFromProfileId(i));
                        freetime.getProfilePreferences(i).edit().putBoolean("parentSawPictureTaken", true).apply();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            if (MultipleProfileHelper.myProfileId() != 0) {
                Intent hasNewContentIntent = new Intent();
                hasNewContentIntent.setPackage(context.getPackageName());
                hasNewContentIntent.setAction("com.amazon.photos.HasNewFreeTimeContent");
                MultipleProfileHelper.sendOrderedBroadcastToProfile(context, hasNewContentIntent, 0, null, new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        // With false, getResultExtras yields null when no receiver set extras,
                        // which counts as no new content.
                        Bundle extra = getResultExtras(false);
                        if (extra != null && extra.getBoolean("com.amazon.photos.HasNewFreeTimeContent", false)) {
                            freetime.syncFreeTimeAsynchronously();
                        }
                    }
                }, null, -1, null, null);
            }
        }
    }
}
