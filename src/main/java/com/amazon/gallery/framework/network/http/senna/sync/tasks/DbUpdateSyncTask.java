/*
 * Walks the tags that the tag DAO reports as stored with an old database version. A tag whose
 * version is in the forced set gets its media items synced through the inherited syncTag. A
 * modified change list for it is then sent, followed by a one-minute pause. Every other tag is
 * only stamped with version 40 and saved, with no network work.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagDaoChangeList;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

import java.util.HashSet;
import java.util.Set;

/**
 * DbUpdateSync re-syncs the media items of tags stored with an old database version.
 */
public class DbUpdateSyncTask extends SyncTagsMediaItemsTask {

    private static final String TAG = DbUpdateSyncTask.class.getName();
    /**
     * 60000 ms, or one minute, is slept after each forced tag, so three version 0 tags add three
     * minutes to the task.
     */
    private static long DB_UPDATE_DELAY = 60000L;

    private static final Set<Integer> forceSyncDbVersions = new HashSet<>();

    static {
        // Only tags with dbVersion=0 go through a full sync
        forceSyncDbVersions.add(0);
    }

    public DbUpdateSyncTask(SyncTaskFactory ctx, SyncType syncType) {
        super(ctx, syncType);
    }

    @Override
    public final SyncKey getKey() {
        return SyncKey.DB_UPDATE;
    }

    @Override
    protected final void execute() throws InterruptedException {
        GLogger.logCustomerEvent("started dbUpdateSync task");
        for (final Tag tag : ctx.tagDao.getOldDatabaseTags()) {
            if (forceSyncDbVersions.contains(tag.getDatabaseVersion())) {
                GLogger.i(TAG, "Performing DB update sync on %s Version is %d", tag.getLabel(), tag.getDatabaseVersion());
                TagDaoChangeList changeList = new TagDaoChangeList();
                // syncTag also sets the tag's version to 40 and saves it, before the change list
                // is built and sent.
                syncTag(tag);
                changeList.addContentsOf(tag, ChangeList.ChangeType.MODIFIED);
                ctx.tagDao.notify(changeList);
                // An interrupt during this sleep throws InterruptedException out of execute, so
                // the remaining tags are not processed in this run.
                Thread.sleep(DB_UPDATE_DELAY);
            } else {
                GLogger.i(TAG, "skipping DB update sync on %s Version is %d", tag.getLabel(), tag.getDatabaseVersion());
                //still update our internal database version
                tag.setDatabaseVersion(40);
                ctx.tagDao.save(tag,false);
            }
        }
    }
}
