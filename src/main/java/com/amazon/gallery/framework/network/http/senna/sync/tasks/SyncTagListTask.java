/*
 * Sync task that runs one IBF tag operation on the network executor under the TAG_LIST key, so two
 * tag list syncs never overlap.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.senna.sync.ibf.IBFSyncTagsOperation;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

/**
 * Syncs the list of cloud tags: the difference by IBF, or the whole list on a cold boot.
 */
public final class SyncTagListTask extends SyncTask {
    private static final String TAG = SyncTagListTask.class.getName();

    public SyncTagListTask(SyncTaskFactory ctx, SyncType syncType) {
        super(ctx, syncType);
    }

    @Override
    public SyncKey getKey() {
        // Every instance returns the same key, so SyncTask.run makes tag list syncs wait for each
        // other through the semaphore.
        return SyncKey.TAG_LIST;
    }

    @Override
    protected void execute() throws InterruptedException {
        try {
            ctx.networkExecutor.execute(new IBFSyncTagsOperation(ctx.networkExecutor, ctx.restClient,
                    ctx.mediaItemDao, ctx.tagDao, ctx.coverIdWarehouse));
        } catch (TerminalException e) {
            // A TerminalException is logged and swallowed, so execute returns normally and run
            // still releases the key; any other runtime exception passes on to the caller.
            GLogger.wxf(TAG, e, "TerminalException while syncing the tag list");
        }
    }
}
