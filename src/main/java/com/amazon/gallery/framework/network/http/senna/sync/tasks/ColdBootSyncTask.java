package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import android.content.SharedPreferences;

import com.amazon.gallery.framework.network.http.senna.SennaSyncListener;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

import java.util.List;

/**
 * A task that performs a set of coldboot tasks sequentially.
 */
public final class ColdBootSyncTask extends AppSyncTask {

    /**
     * Constructs a ColdBootSyncTask with a context and a series of sync tasks.
     * @param ctx The owner of this sync task. Must not be {@code null}.
     * @param fullSyncTasks Sync tasks to be performed.
     * @param syncType The type of sync happening.
     * @param contentSyncTypeCallback The optional callback to carry out sync strategy and LastSyncTime update.
     *                                This param can be {@code null}.
     */
    public ColdBootSyncTask(final SyncTaskFactory ctx, SharedPreferences sharedPrefs, List<SyncTask> fullSyncTasks,
                            final SyncType syncType, final SennaSyncListener contentSyncTypeCallback) {
        // The parent takes the sync type before the preferences, unlike this constructor.
        super(ctx, fullSyncTasks, syncType, sharedPrefs, contentSyncTypeCallback);
    }

    /**
     * Sequentially execute each of the sync tasks that were passed in to the constructor.
     * Falls back to the app sync task if the account turns out not to be a Mento account.
     */
    @Override
    public void run() {
        try {
            // If a listed task throws NonMentoAccountException, the remaining steps are skipped
            // and a plain app sync runs instead, with the same callback and sync type.
            super.run();
        } catch (NonMentoAccountException e) {
            final SyncTask appDefaultSyncTask = ctx.getAppSyncTask(syncCallback, syncType);
            appDefaultSyncTask.run();
        }
    }
}
