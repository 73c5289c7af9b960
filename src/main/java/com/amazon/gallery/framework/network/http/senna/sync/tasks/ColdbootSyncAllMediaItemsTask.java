/*
 * Cold-boot variant of the all-items sync: it finds the ALL tag id, then runs a
 * ColdSyncMediaItemsOperation for that tag on the network executor. The operation and its resume
 * handle are kept across calls, so a second execute of the same instance resumes the operation
 * instead of starting over.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.ResumeHandle;
import com.amazon.gallery.framework.network.http.senna.sync.coldboot.ColdSyncMediaItemsOperation;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

public class ColdbootSyncAllMediaItemsTask extends SyncAllMediaItemsTask {
    private static final String TAG = ColdbootSyncAllMediaItemsTask.class.getName();

    private ColdSyncMediaItemsOperation syncOperation;

    /**
     * One handle per task, shared with the operation, so marking it resumed reaches the operation
     * that was already built.
     */
    private final ResumeHandle resumeHandle = new ResumeHandle();

    public ColdbootSyncAllMediaItemsTask(SyncTaskFactory factory, SyncType syncType) {
        super(factory, syncType);
    }

    @Override
    protected final void execute() throws InterruptedException {
        if(retrieveAllTagId()) {
            try {
                // The first call builds the operation; later calls reuse it with isResumed set.
                // The factory's cold-boot list runs this same instance twice.
                if (syncOperation == null) {
                    syncOperation = new ColdSyncMediaItemsOperation(tagId, ctx.networkExecutor, ctx.restClient,
                            ctx.mediaItemDao, ctx.tagDao, ctx.coverIdWarehouse, true);
                    syncOperation.setResumeHandle(resumeHandle);
                } else {
                    resumeHandle.isResumed = true;
                }
                ctx.networkExecutor.execute(syncOperation);
            } catch (TerminalException ee) {
                GLogger.wxf(TAG, ee, "TerminalException while SyncMediaItemsRunnable#run(tagId = %s)", tagId);
            }
        }
    }

    @Override
    public void run() {
        GLogger.logCustomerEvent("Coldboot sync is started");
        super.run();
    }
}
