/*
 * Contract for the media item store. Queries come in overloads that take an optional MediaFilter
 * and SortOrder. Saves choose which side's fields to write. Observers register under a key such as
 * a media property, media type, tag, tag type or tag property. IBFApplier uses create and
 * getItemById to build and find items and gathers them in a ChangeList, the same type
 * applyChangeList accepts and AllMediaItemsObserver receives.
 */
package com.amazon.gallery.framework.data.dao.mediaitem;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stores the media items and tells observers of their changes. A save of cloud fields writes what
 * the cloud knows of an item, a save of local fields what the device knows, a merged save both.
 * The boolean of a save says whether observers are told.
 */
public interface MediaItemDao {

    /**
     * A new item, not yet stored.
     */
    MediaItem create(MediaType mediaType, GroupType groupType);

    /**
     * The item with this id; a device item is also found by its media store id. Null if none.
     */
    MediaItem getItemById(ObjectID id);

    /**
     * The filtered and sorted overloads take types from this package: a MediaFilter whose
     * appendSelection adds type and data source conditions, and a SortOrder such as
     * MediaItemSortType.getSortOrder() or SortOrder.RANDOM_ORDER.
     */
    MediaItemCollection getAllItems();

    MediaItemCollection getAllItems(SortOrder sortOrder);

    MediaItemCollection getAllItems(MediaFilter mediaFilter, SortOrder sortOrder);

    MediaItemCollection getItemsByTag(Tag tag);

    MediaItemCollection getItemsByTag(Tag tag, MediaFilter mediaFilter);

    MediaItemCollection getItemsByTag(Tag tag, SortOrder sortOrder);

    MediaItemCollection getItemsByTag(Tag tag, MediaFilter mediaFilter, SortOrder sortOrder);

    MediaItemCollection getItemsByProperty(MediaProperty property, SortOrder sortOrder);

    MediaItemCollection getItemsByProperty(MediaProperty property, MediaFilter mediaFilter, SortOrder sortOrder);

    MediaItemCollection getItemsByMediaType(MediaType mediaType, SortOrder sortOrder);

    MediaItemCollection getItemsByMediaType(MediaType mediaType, MediaFilter mediaFilter, SortOrder sortOrder);

    /**
     * SyncState.SYNCED is the state IBFApplier sets on every photo it applies and requires before
     * getPhoto returns one.
     */
    MediaItemCollection getItemsBySyncState(SyncState syncState);

    MediaItemCollection getItemsByLocalPath(String localPath);

    /**
     * The items whose metadata value under the key is one of the values.
     */
    List<MediaItem> getItemsByMetadata(String key, List<String> values);

    /**
     * The device items of a tag that have no cloud copy yet and are not being uploaded.
     */
    MediaItemCollection getUnuploadedItemsByTag(Tag tag);

    /**
     * The number of cloud items of each type.
     */
    Map<MediaType, Integer> getCloudCountByType();

    /**
     * Grows with every write, so a reader can tell whether anything was written since it looked.
     */
    long getSessionCount();

    /**
     * The list overload saves many items under a single notify flag; the single-item overload
     * saves one.
     */
    void saveCloudFields(MediaItem mediaItem, boolean notify);

    void saveCloudFields(List<MediaItem> mediaItems, boolean notify);

    /**
     * Saves the cloud fields of a page of a tag's items and adds them to the tag, telling
     * observers.
     */
    void saveCloudFieldsForColdBoot(Tag tag, List<MediaItem> mediaItems);

    /**
     * Unlike the cloud and merged saves, this one takes no notify flag.
     */
    void saveLocalFields(MediaItem mediaItem);

    /**
     * A merged save writes both sides, as an item holding device and cloud data needs, such as the
     * cloud item that mergeDuplicateItems keeps.
     */
    void saveMergedFields(MediaItem mediaItem, boolean notify);

    void saveMergedFields(Collection<MediaItem> mediaItems, boolean notify);

    /**
     * Makes one item of a device item and its cloud copy: the cloud item keeps its id and gains
     * the device item's local fields, tags and properties, and the device item is removed.
     */
    void mergeDuplicateItems(MediaItem localItem, MediaItem cloudItem);

    /**
     * Drops the device fields of an item that has a cloud copy, or the whole item if it has none.
     */
    void deleteLocalFields(MediaItem mediaItem, boolean notify);

    /**
     * Removes the cloud items that no tag holds.
     */
    void cleanUpOrphanedMediaItems();

    /**
     * Removes from the tag the items that no save since the last clean up put in it.
     */
    void cleanupTagMembership(Tag tag);

    /**
     * Saves the added and modified items' cloud fields, removes the removed ones, and tells
     * observers.
     */
    void applyChangeList(ChangeList<MediaItem> changeList);

    /**
     * The observer receives each ChangeList through onMediaItemCollectionChanged. The keyed
     * registrations below take a media property, media type, tag, tag type or tag property.
     */
    void registerAllItemsObserver(AllMediaItemsObserver observer);

    void registerObserverByProperty(MediaPropertyObserver observer, MediaProperty property);

    void registerObserverByMediaType(MediaTypeObserver observer, MediaType mediaType);

    void registerObserverByTag(MediaTagObserver observer, Tag tag);

    void registerObserverByTagType(MediaTagTypeObserver observer, TagType tagType);

    void registerObserverByTagProperty(MediaTagPropertyObserver observer, TagProperty property);

    /**
     * Each unregisterObserver overload takes the same observer type and the same kind of key as
     * its register counterpart.
     */
    void unregisterObserver(AllMediaItemsObserver observer);

    void unregisterObserver(MediaPropertyObserver observer, MediaProperty property);

    void unregisterObserver(MediaTypeObserver observer, MediaType mediaType);

    void unregisterObserver(MediaTagObserver observer, Tag tag);

    void unregisterObserver(MediaTagTypeObserver observer, TagType tagType);

    void unregisterObserver(MediaTagPropertyObserver observer, TagProperty property);
}
