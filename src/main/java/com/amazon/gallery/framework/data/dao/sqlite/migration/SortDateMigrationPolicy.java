/*
 * Recomputes each tag's sort date from the media items it holds. Every tag whose sort date the DAO
 * reports as changed goes into one change list. That list is sent in a single notification after
 * all tags are processed.
 */
package com.amazon.gallery.framework.data.dao.sqlite.migration;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagDaoChangeList;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.tags.Tag;

import java.util.List;

public final class SortDateMigrationPolicy implements MigrationPolicy {

    private final MediaItemDao mediaItemDao;
    private final TagDao tagDao;

    public SortDateMigrationPolicy(MediaItemDao mediaItemDao, TagDao tagDao) {
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
    }

    @Override
    public final void execute() {
        List<Tag> tags = tagDao.getTags();
        TagDaoChangeList changeList = new TagDaoChangeList();

        for (Tag tag : tags) {
            MediaItemCollection mediaItemCollection = mediaItemDao.getItemsByTag(tag);
            List<MediaItem> mediaItems = mediaItemCollection.getMediaItems();

            // A true result means the sort date changed, so only those tags are reported as
            // modified.
            if (tagDao.updateSortDateForTag(tag, mediaItems, false)) {
                changeList.addContentsOf(tag, ChangeList.ChangeType.MODIFIED);
            }
        }

        // The notification is sent whenever any tag exists, even if none changed and the change
        // list is empty.
        if (tags.size() != 0) {
            tagDao.notify(changeList);
        }
    }
}
