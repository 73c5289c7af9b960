/*
 * Feeds the tag-media-items sync with only the ALBUM tags that tagDao reports as not yet
 * synchronized. Folders and sources are handled by their own tasks, and getKey simply defers to
 * the parent.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

import java.util.List;

/**
 * Refresh (from Senna) media items for albums that have not yet been refreshed.
 */
public final class SyncAlbumsTask extends SyncTagsMediaItemsTask {

    public SyncAlbumsTask(SyncTaskFactory ctx, SyncType syncType) {
        super(ctx, syncType);
    }

    @Override
    protected List<Tag> getEligibleTags() {
        return ctx.tagDao.getUnSynchronizedTags(TagType.ALBUM);
    }

    @Override
    public SyncKey getKey() {
        return super.getKey();
    }
}
