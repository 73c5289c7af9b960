/*
 * Adjusts the creation date of video items. For each tag, videos whose local creation date still
 * equals their UTC creation date get the local date shifted by the current time zone, and are then
 * saved. Every tag that had such a video then gets its sort date recomputed, with one change
 * notification for all of them.
 */
package com.amazon.gallery.framework.data.dao.sqlite.migration;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.data.dao.filter.MediaTypeFilter;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagDaoChangeList;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VideoDateCreatedMigrationPolicy implements MigrationPolicy {

    private final MediaItemDao mediaItemDao;
    private final TagDao tagDao;

    public VideoDateCreatedMigrationPolicy(MediaItemDao mediaItemDao, TagDao tagDao) {
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
    }

    @Override
    public final void execute() {
        MediaFilter mediaFilter = new MediaFilter();
        mediaFilter.setMediaTypeFilter(new MediaTypeFilter(MediaType.VIDEO));

        List<Tag> tags = tagDao.getTags();
        Set<Tag> modifiedTags = new HashSet<>();

        for (Tag tag : tags) {
            // The filter limits this query to videos, while updateTagSortDates later reads all
            // items of each tag.
            MediaItemCollection mediaItemCollection = mediaItemDao.getItemsByTag(tag, mediaFilter);
            Set<MediaItem> mediaItems = new HashSet<>();

            for (MediaItem mediaItem : mediaItemCollection.getMediaItems()) {
                long dateCreatedUTCMs = mediaItem.getDateCreatedUTCMs();
                // Equal nonzero values mark a date that has not been shifted yet;
                // DateMigrationPolicy writes the same value into both fields. A zero UTC date is
                // never shifted.
                if (dateCreatedUTCMs == mediaItem.getDateCreatedMs() && dateCreatedUTCMs != 0) {
                    mediaItem.setDateCreatedMs(DateUtils.applyCurrentTimeZone(dateCreatedUTCMs));
                    mediaItems.add(mediaItem);
                    modifiedTags.add(tag);
                }
            }
            // Saving happens once per tag and runs even when the set is empty.
            mediaItemDao.saveMergedFields(mediaItems, true);
        }
        updateTagSortDates(modifiedTags);
    }

    /**
     * Follows the same steps as SortDateMigrationPolicy, but only for the given tags.
     */
    private void updateTagSortDates(Collection<Tag> tags) {
        TagDaoChangeList changeList = new TagDaoChangeList();

        for (Tag tag : tags) {
            MediaItemCollection mediaItemCollection = mediaItemDao.getItemsByTag(tag);
            List<MediaItem> mediaItems = mediaItemCollection.getMediaItems();

            if (tagDao.updateSortDateForTag(tag, mediaItems, false)) {
                changeList.addContentsOf(tag, ChangeList.ChangeType.MODIFIED);
            }
        }

        // Nothing is notified when execute modified no tag.
        if (tags.size() != 0) {
            tagDao.notify(changeList);
        }
    }
}
