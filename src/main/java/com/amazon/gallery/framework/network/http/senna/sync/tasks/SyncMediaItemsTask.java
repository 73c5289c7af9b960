/*
 * Syncs one tag's media items. It loads the tag, and when the tag sync version differs from the
 * media items sync version, or the sync is foreground, it runs an IBF operation through the
 * network executor. It then stores the tag sync version as the media items version. The key comes
 * from the tag id, so tasks for the same tag share one key.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagSqliteImpl;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.senna.sync.ibf.IBFMediaItemsTagDateOperation;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

/**
 * SyncMediaItemTask handles the syncing of MediaItems.
 */
public class SyncMediaItemsTask extends SyncTask {

    private static final String TAG = SyncMediaItemsTask.class.getName();

    protected ObjectID tagId;
    protected boolean shouldNotify = true;
    /**
     * Stays null when tagId is null, and getKey then returns null.
     */
    protected SyncKey syncKey;

    public SyncMediaItemsTask(SyncTaskFactory ctx, SyncType syncType, ObjectID tagId) {
        super(ctx, syncType);
        this.tagId  = tagId;
        if (tagId != null) {
            syncKey = SyncKey.createForTag(tagId);
        }
    }

    @Override
    public final SyncKey getKey() {
        return syncKey;
    }

    @Override
    protected void execute() throws InterruptedException {
        try {
            final Tag tag = ctx.tagDao.getTagById(tagId);

            if (tag != null) {
                final long tagSyncVersion = tag.getTagSyncVersion();
                final long mediaItemsSyncVersion = tag.getMediaItemsSyncVersion();

                // Example: versions 7 and 5 trigger the operation and the stored media items
                // version becomes 7. A later background run sees 7 and 7 and skips the tag, while
                // a foreground run fetches anyway.
                if (tagSyncVersion != mediaItemsSyncVersion || syncType.isForeground()) { // Background syncs skip tags whose media items are already up to date.
                    final IBFMediaItemsTagDateOperation ibfMediaItemsTagDateOperation = new IBFMediaItemsTagDateOperation(tagId,
                            ctx.networkExecutor, ctx.restClient, ctx.mediaItemDao, ctx.tagDao, ctx.coverIdWarehouse);
                    ibfMediaItemsTagDateOperation.setShouldNotify(shouldNotify);

                    NetworkExecutor.execute(ibfMediaItemsTagDateOperation);

                    // This write is reached only after the operation returns, so a
                    // TerminalException before it leaves the old version and the next background
                    // run sees the mismatch again. The cast assumes the DAO returned its SQLite
                    // tag type.
                    ctx.tagDao.update("media_items_sync_version", tagSyncVersion, ((TagSqliteImpl) tag).getId());
                }
            }
        } catch (final TerminalException te) {
            // Terminal failures are logged and swallowed, so execute returns normally to whatever
            // ran this task.
            GLogger.wxf(TAG, te, "TerminalException while SyncMediaItemsRunnable#run(tagId = %s)",
                    tagId);
        }
    }

    public final void setShouldNotify() {
        this.shouldNotify = true;
    }
}
