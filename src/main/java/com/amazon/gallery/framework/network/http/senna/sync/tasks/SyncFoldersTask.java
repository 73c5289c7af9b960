/*
 * Feeds the tag-media-items sync with only the FOLDER tags that tagDao reports as not yet
 * synchronized. Albums and sources are handled by their own tasks, and getKey simply defers to the
 * parent.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

import java.util.List;

/**
 * Refresh (from Senna) media items for folders that have not yet been refreshed.
 */
public final class SyncFoldersTask extends SyncTagsMediaItemsTask {
    public SyncFoldersTask(SyncTaskFactory ctx, SyncType syncType) {
        super(ctx, syncType);
    }

    @Override
    protected List<Tag> getEligibleTags() {
        // Only FOLDER tags are returned, so the parent's work is limited to folders.
        return ctx.tagDao.getUnSynchronizedTags(TagType.FOLDER);
    }

    @Override
    public SyncKey getKey() {
        return super.getKey();
    }
}
