/*
 * Keeps one upload queue's notification in step with the upload service's callbacks. Each callback
 * first checks that the album belongs to this queue, then updates uploadStatus or
 * notificationState. The progress and state callbacks then rebuild the notification from the
 * factory's layout, a title formatted from the state's string, and the ongoing flag. The
 * notification id is the queue type's hash code, so each update replaces the last one and
 * clearNotification cancels it. Subclasses supply the button broadcasts through getIntentFilter
 * and handleIntent, and register and unregister attach the receiver at most once.
 */
package com.amazon.gallery.framework.kindle.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.kindle.AutoUploadNotification;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.multiqueueuploader.QueueType;
import com.amazon.gallery.framework.network.multiqueueuploader.UploadControlAction;
import com.amazon.gallery.framework.network.watchdog.WhisperUploadService;
import com.amazon.photos.R;

/**
 * The notification of an upload queue: its state and counts, shown in the notification bar, and
 * the broadcasts of its buttons, received while it is registered. The upload service reports the
 * progress and the end of its queues to it.
 */
public class UploadNotification implements WhisperUploadService.WhisperUploadNotificationListener {
    public enum MetricsEvent {
        ManualUploadFailNotificationDisplayed,
        UploadControlClicked
    }

    /**
     * The queue's progress: items are counted from 1, bytes in total.
     */
    public static final class UploadStatus {
        /**
         * Starts at 1 because the service counts items from 1; clearNotification sets it back to
         * 1.
         */
        long currentItemNumber = 1;
        long totalItems;
        long uploadedBytes;
        long totalBytes;

        /**
         * Caps the shown number at the total: with totalItems 5 and currentItemNumber 6, after the
         * last item, the title shows 5 of 5.
         */
        public long getCurrentItemNumber() {
            return Math.min(currentItemNumber, totalItems);
        }

        /**
         * The uncapped value, which can be one past the total.
         */
        public long getRealCurrentItemNumber() {
            return currentItemNumber;
        }

        public long getTotalItems() {
            return totalItems;
        }

        public long getUploadedBytes() {
            return uploadedBytes;
        }

        public long getTotalBytes() {
            return totalBytes;
        }
    }

    protected final Context context;
    protected final QueueType queueType;
    protected final DiskStore diskStore;
    protected final RestClient restClient;
    protected final ComponentProfiler profiler;
    protected final UploadNotificationFactory uploadNotificationFactory;
    /**
     * Shared by all callbacks, and reset in place by clearNotification rather than replaced.
     */
    protected final UploadStatus uploadStatus = new UploadStatus();
    /**
     * Starts as ACTIVE, and clearNotification with resetStatus sets it back to ACTIVE.
     */
    protected NotificationState notificationState = NotificationState.ACTIVE;
    /**
     * Forwards every received broadcast to handleIntent, which does nothing unless a subclass
     * overrides it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };
    /**
     * Lets register and unregister each act only once; unregistering a receiver that isn't
     * registered makes the platform throw.
     */
    private boolean registered = false;

    public UploadNotification(Context context, QueueType queueType, DiskStore diskStore, RestClient restClient, Profiler profiler) {
        this.context = context;
        this.queueType = queueType;
        this.diskStore = diskStore;
        this.restClient = restClient;
        // Wraps the given profiler so this class's events are filed under its own name.
        this.profiler = new ComponentProfiler(profiler, UploadNotification.class);
        this.uploadNotificationFactory = new UploadNotificationFactory(context, queueType);
    }

    /**
     * The broadcasts of the notification's buttons.
     */
    protected IntentFilter getIntentFilter() {
        // An empty filter matches no action, so the base class's receiver gets no broadcasts.
        return new IntentFilter();
    }

    protected void handleIntent(Intent intent) {
    }

    public void updateNotification() {
        // Formats the state's title string with the capped item number and the total, for example
        // 3 and 10. The text line is set to null.
        updateBuilder(uploadNotificationFactory.getUploadNotification(), String.format(context.getString(notificationState.title),
                uploadStatus.getCurrentItemNumber(), uploadStatus.getTotalItems()), null);
    }

    /**
     * The service reports 1 of n+1 before the first of its n items and n+1 of n+1 after the
     * last.
     */
    @Override
    public final void onUploadProgressChanged(Tag album, int current, int total) {
        if (isOfThisQueue(album)) {
            uploadStatus.currentItemNumber = current;
            // Drops the extra count: a report of 4 of 11 shows as 4 of 10.
            uploadStatus.totalItems = total - 1;
            // A current value equal to the total means the last item is done, for example 11 of
            // 11. Any other report sets the state back to ACTIVE, replacing PAUSED or any other
            // state.
            updateNotificationState(current == total ? NotificationState.COMPLETE : NotificationState.ACTIVE);
            updateNotification();
        }
    }

    @Override
    public final void onUploadStateChanged(Tag album, NotificationState state) {
        if (isOfThisQueue(album)) {
            updateNotificationState(state);
            updateNotification();
        }
    }

    /**
     * The bytes are shown with the next progress.
     */
    @Override
    public final void onUploadBytesChanged(Tag album, long uploaded, long total) {
        if (isOfThisQueue(album)) {
            uploadStatus.uploadedBytes = uploaded;
            uploadStatus.totalBytes = total;
        }
    }

    /**
     * The items the user queued come without an album; auto-save's come with their camera album.
     */
    private boolean isOfThisQueue(Tag album) {
        // A null album matches only the MANUAL queue; a non-null album matches every other queue
        // type.
        return (album == null) == (queueType == QueueType.MANUAL);
    }

    protected final void updateNotificationState(NotificationState notificationState) {
        this.notificationState = notificationState;
    }

    protected final void enableView(RemoteViews views, int viewId, boolean enabled) {
        views.setViewVisibility(viewId, enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the views with the title and text in the notification bar. The auto-save queue stays
     * silent where its notification is turned off.
     */
    protected final void updateBuilder(RemoteViews views, String title, String text) {
        // Returns before any view is touched, so a notification already shown for the auto-save
        // queue is left as it was.
        if (queueType == QueueType.AUTO_SAVE && !AutoUploadNotification.shouldShowNotification(context)) {
            return;
        }
        views.setTextViewText(R.id.notification_title, title);
        views.setTextViewText(R.id.notification_text, text);
        // An ongoing notification can't be dismissed by the user, which holds only while the state
        // is ACTIVE.
        final Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContent(views)
                .setOngoing(notificationState == NotificationState.ACTIVE)
                .build();
        // The id depends only on the queue type, so each queue has one notification, and every
        // call replaces it.
        getNotificationManager().notify(queueType.hashCode(), notification);
    }

    protected final void logMetric(UploadControlAction action, NotificationState fromState) {
        // Records the control action and the state it was taken from as one label, joined by an
        // underscore.
        profiler.trackEvent(MetricsEvent.UploadControlClicked, action + "_" + fromState);
    }

    /**
     * Removes the notification; resetStatus also starts the counts anew.
     */
    public void clearNotification(boolean resetStatus) {
        // The notification is always cancelled; without resetStatus, the counts carry over to the
        // next update.
        getNotificationManager().cancel(queueType.hashCode());
        if (resetStatus) {
            uploadStatus.currentItemNumber = 1;
            uploadStatus.totalItems = 0;
            uploadStatus.uploadedBytes = 0;
            uploadStatus.totalBytes = 0;
            notificationState = NotificationState.ACTIVE;
        }
    }

    /**
     * Synchronized together with unregister, so the flag and the receiver's registration change as
     * one step.
     */
    final synchronized void register() {
        if (!registered) {
            context.registerReceiver(receiver, getIntentFilter());
            registered = true;
        }
    }

    final synchronized void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    /**
     * Looked up on every call rather than kept in a field.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
