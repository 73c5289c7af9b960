/*
 * Syncs media items for each tag the tag DAO lists as unsynchronized, running a background per-tag
 * task for each tag in turn. syncTag is the helper subclasses use to sync one tag with
 * notifications on and to stamp its database version as 40.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

import java.util.ArrayList;
import java.util.List;

/**
 * SyncTagsMediaItemsTask task progressively runs SyncMediaItemsTask one by one for every tag
 * that still needs its media items synchronized.
 */
public class SyncTagsMediaItemsTask extends SyncTask {

    public SyncTagsMediaItemsTask(SyncTaskFactory ctx, SyncType syncType) {
        super(ctx, syncType);
    }

    @Override
    public SyncKey getKey() {
        return SyncKey.TAG_LIST;
    }

    protected final void syncTag(final Tag tag) {
        final SyncMediaItemsTask syncTagTask = getSyncMediaItemsTask(tag.getObjectId());
        syncTagTask.setShouldNotify();
        syncTagTask.run();
        // The save happens only when the version changes, so a tag already at 40 costs no write.
        if (tag.getDatabaseVersion() != 40) {
            tag.setDatabaseVersion(40);
            ctx.tagDao.save(tag, false);
        }
    }

    @Override
    protected void execute() throws InterruptedException {
        for (final Tag tag : getEligibleTags()) {
            getSyncMediaItemsTask(tag.getObjectId()).run();
        }
    }

    /**
     * The tags whose media items still need a sync; subclasses narrow them to one type.
     */
    protected List<Tag> getEligibleTags() {
        final List<Tag> tags = new ArrayList<Tag>();
        for (final ObjectID tagId : ctx.tagDao.getUnSynchronizedTagIds()) {
            tags.add(ctx.tagDao.getTagById(tagId));
        }
        return tags;
    }

    private SyncMediaItemsTask getSyncMediaItemsTask(ObjectID tagId) {
        // The task is always background, whatever this task's own type, so a tag whose two sync
        // versions match is skipped even during a foreground app sync.
        return new SyncMediaItemsTask(ctx, SyncType.BACKGROUND, tagId);
    }
 }
