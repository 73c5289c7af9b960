/*
 * Turns sync requests into tasks from the factory and hands them to a foreground or a background
 * scheduler, all guarded by an enabled flag. A foreground request also queues the background sync
 * while the cold boot flag in shared preferences is still unset, and then schedules the task
 * picked by its context. The flag is read here and written by the app sync task once its subtasks
 * finish. After the first completed run, the background request builds the app task instead of the
 * cold boot task.
 */
package com.amazon.gallery.framework.network.http.senna.sync.manager;

import android.content.SharedPreferences;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.network.http.senna.SennaSyncListener;
import com.amazon.gallery.framework.network.http.senna.sync.tasks.SyncTask;
import com.amazon.gallery.framework.network.http.senna.sync.tasks.SyncTaskFactory;

/**
 * {@link SyncManager} implementation for ADrive.
 * Converts {@link SyncContext} into a specific {@link SyncTask} which is then scheduled.
 */
public class ADriveSyncManager implements SyncManager {

    public static final String TAG = ADriveSyncManager.class.getName();

    private final SharedPreferences sharedPreferences;
    private SyncTaskFactory taskFactory;

    private final SennaSyncListener syncCallback;

    /**
     * Foreground tasks go to one scheduler, which stopForegroundSync cancels. Background tasks are
     * queued on a separate single-thread executor, so they run one at a time.
     */
    private final ForegroundSyncScheduler fgSyncScheduler = new ForegroundSyncScheduler();
    private final BackgroundSyncScheduler bgSyncScheduler = new BackgroundSyncScheduler();

    /**
     * While false, both schedule methods return without building a task, but stopForegroundSync
     * still cancels.
     */
    private boolean enabled = true;
    private final MediaItemDao mediaItemDao;

    public ADriveSyncManager(SharedPreferences sharedPreferences, SyncTaskFactory taskFactory,
                             SennaSyncListener syncCallback, MediaItemDao mediaItemDao) {
        this.sharedPreferences = sharedPreferences;
        this.taskFactory = taskFactory;
        this.syncCallback = syncCallback;
        this.mediaItemDao = mediaItemDao;
    }

    @Override
    public final void scheduleForegroundSync(SyncContext context, SyncType type) {
        if (enabled) {
            // Until cold boot is recorded, each foreground request also queues the background
            // chain, so that chain starts alongside the requested work.
            if (!isColdBootCompleted()) {
                scheduleBackgroundSync();
            }

            SyncTask task;
            if (context.equals(SyncContext.APP)) {
                task = taskFactory.getAppSyncTask(syncCallback, type);
            } else if (context.equals(SyncContext.ALL)) {
                task = taskFactory.getAllMediaItemsTask(type);
            } else {
                task = taskFactory.getMediaItemsTask(context.getTagId(), type);
            }

            fgSyncScheduler.scheduleSync(task);
        }
    }

    @Override
    public final void scheduleBackgroundSync() {
        if (enabled) {
            SyncTask task;
            // The two labels only mark the completion log line with which of the two tasks was
            // built.
            if (isColdBootCompleted()) {
                task = taskFactory.getAppSyncTask(new LoggableSyncCallbackDelegate(syncCallback, "FirstSync"), SyncType.BACKGROUND);
            } else {
                task = taskFactory.getColdBootTask(new LoggableSyncCallbackDelegate(syncCallback, "Coldboot"), SyncType.BACKGROUND);
            }

            bgSyncScheduler.scheduleSync(task);
        }
    }

    /**
     * The cold boot status is recorded in shared preferences and used as a quick lookup.
     */
    @Override
    public final boolean isColdBootCompleted() {
        // Uses the same key and default that AppSyncTask writes, so this stays false until an app
        // sync has finished once.
        return sharedPreferences.getBoolean("coldBootStatus", false);
    }

    @Override
    public final void stopForegroundSync() {
        fgSyncScheduler.cancelCurrentTask();
    }

    public final void disable() {
        enabled = false;
    }

    public final void setEnabled() {
        enabled = true;
    }

    /**
     * A {@link SennaSyncListener} that will log onFirstSyncCompleted.
     */
    private final class LoggableSyncCallbackDelegate implements SennaSyncListener {

        private final SennaSyncListener delegate;
        private final String name;

        private LoggableSyncCallbackDelegate(SennaSyncListener delegate, String name) {
            this.delegate = delegate;
            this.name = name;
        }

        /**
         * Forwards to the wrapped listener first, then logs the cloud item count read from the
         * outer manager's DAO.
         */
        @Override
        public final void onFirstSyncCompleted() {
            delegate.onFirstSyncCompleted();
            GLogger.logCustomerEvent("%s task is completed. Current cloud content in local database is %s",
                    name, mediaItemDao.getCloudCountByType());
        }
    }
}
