/*
 * Implements the sync library's PhotoDatabase over the media item and tag DAOs for one collection.
 * The sync reads current state through getFolder and getPhoto, then calls add, update and delete
 * for each difference. An add is an update with no old object, and an update with no new object is
 * a delete. Each applied change edits an item or tag in memory and records it in a change list,
 * which the caller reads and saves afterwards.
 */
package com.amazon.gallery.framework.data.dao.ibf;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagDaoChangeList;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.onelens.serialization.PhotoDatabase;
import com.amazon.onelens.serialization.SyncFolder;
import com.amazon.onelens.serialization.SyncMedia;
import com.amazon.onelens.serialization.SyncPhoto;

import java.util.HashSet;
import java.util.Set;

/**
 * The local database as an IBF sync of one collection sees it: its media items as the photos in
 * the collection, and the cloud tags as folders. The differences the sync applies are collected
 * into change lists, which the caller then saves; a photo deleted from the collection is only
 * taken out of it.
 */
public final class IBFApplier implements PhotoDatabase {

    private final ObjectID albumId;
    private final MediaItemDao mediaItemDao;
    private final TagDao tagDao;
    /** The collection's tag, or null; nothing is saved while a sync applies its difference. */
    private final Tag album;
    /**
     * Items built or edited by the photo calls. Taking an item out of the collection is recorded
     * as MODIFIED, never REMOVED.
     */
    private final ChangeList<MediaItem> modifiedMediaItems = new ChangeList<MediaItem>();
    /**
     * Tags from the folder calls, with deleted folders recorded as REMOVED.
     */
    private final TagDaoChangeList modifiedTags = new TagDaoChangeList();
    private final Set<Tag> tagsWithNewContent = new HashSet<Tag>();

    public IBFApplier(ObjectID albumId, MediaItemDao mediaItemDao, TagDao tagDao) {
        this.albumId = albumId;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        // Looked up once. When it is null, updatePhoto adds no tag and marks no new content.
        this.album = tagDao.getTagById(albumId);
    }

    public ChangeList<MediaItem> getModifiedMediaItemList() {
        return modifiedMediaItems;
    }

    public ChangeList<Tag> getModifiedTagList() {
        return modifiedTags;
    }

    /**
     * The collection, if photos were added to it.
     */
    public Set<Tag> getTagsWithNewContent() {
        return tagsWithNewContent;
    }

    @Override
    public SyncFolder getFolder(String id) {
        Tag tag = tagDao.getTagById(ObjectID.parseString(id));
        // Only cloud tags are visible to the sync, so a tag without the CLOUD property reads as
        // absent.
        return tag == null || !tag.hasProperty(TagProperty.CLOUD) ? null : IBFUtility.tagToIBFFolder(tag);
    }

    @Override
    public SyncPhoto getPhoto(String id) {
        MediaItem item = mediaItemDao.getItemById(ObjectID.parseString(id));
        // An item counts as a photo of this collection only when it is SYNCED and tagged with the
        // collection; anything else reads as absent.
        if (item == null || item.getSyncState() != SyncState.SYNCED || !item.getTags().contains(album)) {
            return null;
        }
        // The conversion may return a SyncVideo. Copying the shared fields into a new SyncPhoto
        // gives the return type the interface wants, and drops the video duration.
        SyncMedia media = IBFUtility.mediaItemToIBFMediaSingleTag(item, albumId);
        SyncPhoto photo = new SyncPhoto();
        copy(media, photo);
        return photo;
    }

    @Override
    public void addFolder(String id, SyncFolder newFolder) {
        updateFolder(id, null, newFolder);
    }

    @Override
    public void addPhoto(String id, SyncPhoto newPhoto) {
        updatePhoto(id, null, newPhoto);
    }

    @Override
    public void updateFolder(String id, SyncFolder oldFolder, SyncFolder newFolder) {
        if (newFolder == null) {
            deleteFolder(id);
            return;
        }
        ObjectID objectId = ObjectID.parseString(id);
        Tag tag = tagDao.getTagById(objectId);
        // The folder type maps to TagType by constant name. A null type means FOLDER, and a name
        // with no TagType constant makes valueOf throw.
        TagType type = newFolder.type == null ? TagType.FOLDER : TagType.valueOf(newFolder.type.name());
        // When the type changes, a new tag is created under the same object id rather than the
        // stored tag being retyped.
        if (tag == null || tag.getType() != type) {
            tag = tagDao.create(type);
            tag.setObjectId(objectId);
        }
        tag.setProperty(TagProperty.CLOUD);
        tag.setLabel(newFolder.name);
        tag.setTimestampMs(newFolder.timestamp);
        tag.setDateCreatedMs(newFolder.creationDate);
        // Only the first cover id is kept; a null or empty list leaves the tag's cover as it was.
        if (newFolder.coverPhotoIds != null && !newFolder.coverPhotoIds.isEmpty()) {
            tag.setCoverId(ObjectID.parseString(newFolder.coverPhotoIds.get(0)));
        }
        // Because of ChangeList's rule, a tag added earlier in this sync stays ADDED if it is
        // updated again.
        modifiedTags.addContentsOf(tag, oldFolder == null ? ChangeList.ChangeType.ADDED : ChangeList.ChangeType.MODIFIED);
    }

    @Override
    public void updatePhoto(String id, SyncPhoto oldPhoto, SyncPhoto newPhoto) {
        if (newPhoto == null) {
            deletePhoto(id);
            return;
        }
        // mediaType must name a MediaType constant, or valueOf throws IllegalArgumentException.
        MediaType type = MediaType.valueOf(newPhoto.mediaType);
        MediaItem item = mediaItemDao.getItemById(ObjectID.parseString(id));
        // Same rule as for folders: a missing item, or one whose type changed, is replaced by a
        // new item carrying the id. Every new item gets GroupType.NONE.
        if (item == null || item.getType() != type) {
            item = mediaItemDao.create(type, GroupType.NONE);
            item.setObjectId(ObjectID.parseString(id));
        }
        item.setName(newPhoto.name);
        item.setWidth(newPhoto.width);
        item.setHeight(newPhoto.height);
        item.setAssetHash(newPhoto.assetHash);
        item.setMIMEType(newPhoto.mimeType);
        item.setTimestampMs(newPhoto.timestamp);
        // The UTC creation date is stored as sent. The local date is the same value for photos,
        // but for videos it goes through DateUtils.applyCurrentTimeZone.
        // mediaItemToIBFMediaSingleTag sends the UTC value back.
        item.setDateCreatedUTCMs(newPhoto.creationDate);
        item.setDateCreatedMs(type == MediaType.VIDEO
                ? DateUtils.applyCurrentTimeZone(newPhoto.creationDate) : newPhoto.creationDate);
        item.setDateAddedMs(newPhoto.uploadedDate);
        item.setSyncState(SyncState.SYNCED);
        if (album != null) {
            item.getTags().add(album);
            // Only a photo new to the collection marks it as having new content; updates of
            // existing photos do not.
            if (oldPhoto == null) {
                tagsWithNewContent.add(album);
            }
        }
        // A photo added earlier in this sync stays ADDED even if it is modified later in the same
        // sync.
        modifiedMediaItems.addContentsOf(item, oldPhoto == null ? ChangeList.ChangeType.ADDED : ChangeList.ChangeType.MODIFIED);
    }

    @Override
    public void deleteFolder(String id) {
        // An unknown id is ignored.
        Tag tag = tagDao.getTagById(ObjectID.parseString(id));
        if (tag != null) {
            modifiedTags.addContentsOf(tag, ChangeList.ChangeType.REMOVED);
        }
    }

    @Override
    public void deletePhoto(String id) {
        MediaItem item = mediaItemDao.getItemById(ObjectID.parseString(id));
        // remove returns false when the item was not in the collection, and then nothing is
        // recorded. The item itself is never removed here.
        if (item != null && item.getTags().remove(album)) {
            modifiedMediaItems.addContentsOf(item, ChangeList.ChangeType.MODIFIED);
        }
    }

    /**
     * Copies every field that the conversion sets on SyncMedia. A field added to the conversion
     * must also be added here, or getPhoto drops it.
     */
    private static void copy(SyncMedia from, SyncMedia to) {
        to.id = from.id;
        to.timestamp = from.timestamp;
        to.name = from.name;
        to.width = from.width;
        to.height = from.height;
        to.folderId = from.folderId;
        to.assetHash = from.assetHash;
        to.mediaType = from.mediaType;
        to.creationDate = from.creationDate;
        to.uploadedDate = from.uploadedDate;
        to.mimeType = from.mimeType;
    }
}
