/*
 * Defines the tag store: lookups by id, type, property, path prefix and sync status, saves that
 * may notify observers, and sync bookkeeping. A tag sync runs as updateTagSyncRevision, then the
 * saves of the synced tags, then cleanupOldTags. Calling cleanupOldTags before the saves would
 * remove tags the sync means to keep. Observers register for all tags, for one type, or for one
 * tag.
 */
package com.amazon.gallery.framework.data.dao.tag;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagDaoChangeList;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Stores the tags and tells observers of their changes. The boolean of a save says whether
 * observers are told.
 */
public interface TagDao {

    /**
     * A new tag, not yet stored.
     */
    Tag create(TagType tagType);

    /**
     * Looks a tag up by its object id, the same id that tag equality compares.
     */
    Tag getTagById(ObjectID id);

    List<Tag> getTags();

    List<Tag> getTags(SortOrder sortOrder);

    List<Tag> getTagsByType(TagType tagType);

    List<Tag> getTagsByProperty(TagType tagType, TagProperty property);

    /**
     * The tags of a type whose local path starts with the prefix.
     */
    List<Tag> getTagsByPathPrefix(TagType tagType, String pathPrefix);

    /**
     * The cloud tags of a type whose media items changed in the cloud since they were last
     * synced.
     */
    List<Tag> getUnSynchronizedTags(TagType tagType);

    /**
     * Returns ids only, across all types, unlike getUnSynchronizedTags, which takes a type.
     */
    List<ObjectID> getUnSynchronizedTagIds();

    /**
     * The cloud tags last synced under an older database version.
     */
    List<Tag> getOldDatabaseTags();

    /**
     * Keeps in the set only the tags that have the property (keep true) or lack it.
     */
    void filter(Set<Tag> tags, TagProperty property, boolean keep);

    long getSessionCount();

    /**
     * Saves one tag; with notify false, no observer is told of it.
     */
    void save(Tag tag, boolean notify);

    /**
     * Saves the tags in one call and returns the change list describing them. A caller that passed
     * notify false can hand that list to notify(TagDaoChangeList) later, since both use the same
     * type.
     */
    TagDaoChangeList save(Collection<Tag> tags, boolean notify);

    /**
     * Writes one column of the tag stored under the row id.
     */
    void update(String column, long value, long id);

    /**
     * Sets the tag's sort date to the newest creation date among the items, if that changes it,
     * and returns whether it did.
     */
    boolean updateSortDateForTag(Tag tag, List<MediaItem> mediaItems, boolean notify);

    /**
     * Takes the photos, the videos or both out of the auto save queue: their PENDING_AUTO and
     * SYNC_ERROR_TRANSIENT_AUTO states become NONE.
     */
    void removeTemporarySyncStates(boolean photos, boolean videos);

    /**
     * The same for the items of one tag; observers of the tag are told if notify is set.
     */
    void removeTemporarySyncStates(Tag tag, boolean photos, boolean videos, boolean notify);

    /**
     * Starts a new tag sync: cloud tags saved from now on belong to it.
     */
    void updateTagSyncRevision();

    /**
     * Removes the cloud tags that the current tag sync has not saved, of the types it saved.
     */
    void cleanupOldTags();

    /**
     * Saves the added and modified tags, removes the removed ones.
     */
    void applyChangeList(ChangeList<Tag> changeList, boolean notify);

    void notify(TagDaoChangeList changeList);

    void registerObserver(TagAllTagObserver observer);

    /**
     * Type observers are registered per type; unregistering needs the same type that was given
     * here.
     */
    void registerObserver(TagTagTypeObserver observer, TagType tagType);

    /**
     * Unregistering a tag observer likewise needs the same tag that was given here.
     */
    void registerObserver(TagTagObserver observer, Tag tag);

    void unregisterObserver(TagTagTypeObserver observer, TagType tagType);

    void unregisterObserver(TagTagObserver observer, Tag tag);
}
