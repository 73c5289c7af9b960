/*
 * Gathers the media items one write changed into a change list and keeps, for each item, the union
 * of the tags it was in before or is in after that write. Each add call records the change and
 * merges the given tags into that item's set.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The media items a write changed, with the tags each one was in before or is in after it.
 */
public final class MediaItemDaoChangeList {

    public final ChangeList<MediaItem> allChangeList;
    final Map<MediaItem, Set<Tag>> tags = new HashMap<MediaItem, Set<Tag>>();

    MediaItemDaoChangeList() {
        this(new ChangeList<MediaItem>());
    }

    MediaItemDaoChangeList(ChangeList<MediaItem> allChangeList) {
        this.allChangeList = allChangeList;
    }

    void add(MediaItem mediaItem, ChangeList.ChangeType type, Set<Tag> affectedTags) {
        allChangeList.addContentsOf(mediaItem, type);
        // A second add for the same item adds to its existing set instead of replacing it.
        Set<Tag> known = tags.get(mediaItem);
        if (known == null) {
            known = new HashSet<Tag>();
            tags.put(mediaItem, known);
        }
        known.addAll(affectedTags);
    }
}
