/*
 * Keeps the upload service in the foreground while one auto save round runs, then returns it to
 * the background. startForeground posts the notification, subscribes to the global bus and arms a
 * 15 minute timeout. Bus events then move a three-step state machine from waiting for the media
 * scan, to waiting for auto save to start, to waiting for it to finish. A finish event in the last
 * state, or the timeout, calls makeBackground, which stops foreground, unsubscribes and resets the
 * state.
 */
package com.amazon.gallery.thor.app.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.time.Timer;
import com.amazon.gallery.framework.kindle.RestartAutoSaveEvent;
import com.amazon.gallery.framework.network.multiqueueuploader.AutoSaveCompletedEvent;
import com.amazon.gallery.framework.network.multiqueueuploader.AutoSaveStartedEvent;
import com.amazon.gallery.framework.network.multiqueueuploader.QueueType;
import com.amazon.gallery.framework.network.watchdog.ForegroundServiceHandler;
import com.amazon.gallery.thor.app.ThorFreeTime;
import com.amazon.photos.R;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for making the upload service foreground and background
 * and when to make it background after upload finish
 */
public class UploadServiceForegroundHandler implements ForegroundServiceHandler {
    static final String TAG = UploadServiceForegroundHandler.class.getName();
    // the checkout interval during auto save working
    private static final int CHECKOUT_INTERVAL_IN_MINUTES = 15;

    private final Context context;
    /**
     * Set by startForeground; makeBackground dereferences it, so makeBackground must follow a
     * startForeground call.
     */
    private Service service;
    /**
     * Sync version of the current foreground round; only a media scan event carrying this same
     * positive value advances the state.
     */
    private int syncVersion;

    private State state = State.WAIT_FOR_MEDIA_SCAN_FINISHED;
    private final Timer timer = new Timer();

    private enum State {
        WAIT_FOR_MEDIA_SCAN_FINISHED,
        WAIT_FOR_AUTO_SAVE_STARTED,
        WAIT_FOR_AUTO_SAVE_FINISHED
    }

    public UploadServiceForegroundHandler(Context context) {
        this.context = context;
    }


    @Override
    public final void startForeground(Service service, int syncVersion) {
        this.service = service;
        GLogger.i(TAG, "Make upload service foreground with sync version %d", syncVersion);
        this.syncVersion = syncVersion;
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(context.getResources().getString(R.string.adrive_gallery_common_app_name));
        builder.setContentText(context.getResources()
                .getString(R.string.adrive_gallery_common_notification_upload_foreground_content_text));
        builder.setSmallIcon(R.drawable.icon);
        // The auto-save queue type's hash code serves as the id of the foreground notification.
        this.service.startForeground(QueueType.AUTO_SAVE.hashCode(), builder.build());
        GlobalMessagingBus.register(this);

        // Each call starts a fresh round, so progress from an earlier round is discarded.
        state = State.WAIT_FOR_MEDIA_SCAN_FINISHED;

        // as a safe guard, if above actions take too long to finish, timer up and make it background
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                GLogger.w(TAG, "Timer up, make background, something went wrong, please report a bug if you see this");
                makeBackground();
            }
        };
        if (timer.isScheduled) {
            timer.cancel();
        }
        timer.runnable = timer.new TimerRunnable(timeoutRunnable);
        // The timeout fires after TimeUnit.MINUTES.toMillis(15) = 900000 ms if the round has not
        // completed by then.
        timer.timerHandler.postDelayed(timeoutRunnable, TimeUnit.MINUTES.toMillis(CHECKOUT_INTERVAL_IN_MINUTES));
        timer.isScheduled = true;
    }

    /**
     * Does not cancel the timer itself; the completion handler cancels it after calling this, and
     * the timeout path runs from the timer.
     */
    final void makeBackground() {
        GLogger.i(TAG, "Make upload service background");
        service.stopForeground(true);
        GlobalMessagingBus.unregister(this);
        state = State.WAIT_FOR_MEDIA_SCAN_FINISHED;
    }

    /**
     * Once the freetime media scan for the current sync version has finished,
     * restart auto save.
     */
    @Subscribe
    public void onFreetimeMediaScanFinished(ThorFreeTime.FreetimeMediaScanFinished event) {
        GLogger.i(TAG, "Receive freetime media scan finished with sync version %d, current sync version is %d",
                event.syncVersion,
                syncVersion);

        // For example, with syncVersion 3 a scan event for version 2 is ignored, and a syncVersion
        // of 0 never advances, so a restart is requested only once per round and only for the
        // current version.
        if (state == State.WAIT_FOR_MEDIA_SCAN_FINISHED && syncVersion == event.syncVersion && syncVersion > 0) {
            state = State.WAIT_FOR_AUTO_SAVE_STARTED;
            GlobalMessagingBus.post(new RestartAutoSaveEvent());
        }
    }

    @Subscribe
    public void onAutoSaveStarted(AutoSaveStartedEvent event) {
        GLogger.i(TAG, "Receive On Auto Save Started, current sync version is %d", syncVersion);

        // Start events in any other state are ignored, so a start seen before the matching scan
        // finished does not count.
        if (state == State.WAIT_FOR_AUTO_SAVE_STARTED) {
            state = State.WAIT_FOR_AUTO_SAVE_FINISHED;
        }
    }

    /**
     * upload should finish when auto save finished if the state flow is right
     */
    @Subscribe
    public void onAutoSaveFinished(AutoSaveCompletedEvent event) {
        GLogger.i(TAG, "Receive On Auto Save Completed, current sync version is %d", syncVersion);

        // Completion ends the round only after a matching start was seen; the timeout is then
        // cancelled so it cannot fire later.
        if (state == State.WAIT_FOR_AUTO_SAVE_FINISHED) {
            makeBackground();
            timer.cancel();
        }
    }
}
