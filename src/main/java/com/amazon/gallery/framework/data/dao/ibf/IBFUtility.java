/*
 * Static converters from the gallery's MediaItem and Tag to the sync library's SyncMedia and
 * SyncFolder, which IBFApplier uses to answer the sync's lookups. IBFApplier's update methods
 * perform the reverse mapping field by field, so the two must change together.
 */
package com.amazon.gallery.framework.data.dao.ibf;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.Video;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.onelens.serialization.AlbumType;
import com.amazon.onelens.serialization.SyncFolder;
import com.amazon.onelens.serialization.SyncMedia;
import com.amazon.onelens.serialization.SyncPhoto;
import com.amazon.onelens.serialization.SyncVideo;

import java.util.ArrayList;

/**
 * Converts media items and tags to the objects an IBF sync keys.
 */
public final class IBFUtility {

    /**
     * True while the account's cloud collections have types (albums, sources, folders and the all
     * collection); the tag parser sets it from what the cloud sends.
     */
    public static volatile boolean isMentosAccount;

    private IBFUtility() {
    }

    /**
     * The item as the cloud lists it in the collection with the given id.
     */
    public static SyncMedia mediaItemToIBFMediaSingleTag(MediaItem mediaItem, ObjectID tagId) {
        SyncMedia media;
        // Video items become a SyncVideo carrying the duration. The cast requires every VIDEO item
        // to be a Video instance, else it throws ClassCastException.
        if (mediaItem.getType() == MediaType.VIDEO) {
            SyncVideo video = new SyncVideo();
            video.durationInMs = ((Video) mediaItem).getDuration();
            media = video;
        } else {
            media = new SyncPhoto();
        }
        media.id = mediaItem.getObjectId().toString();
        media.timestamp = mediaItem.getTimestampMs();
        media.name = mediaItem.getName();
        media.width = mediaItem.getWidth();
        media.height = mediaItem.getHeight();
        // The folder id comes from the argument, not from the item, so the same item converts
        // differently for each collection.
        media.folderId = tagId.toString();
        media.assetHash = mediaItem.getAssetHash();
        // The type travels as the enum name, which updatePhoto turns back with MediaType.valueOf.
        media.mediaType = mediaItem.getType().name();
        // The UTC creation date is sent, which is the value updatePhoto stores as UTC.
        media.creationDate = mediaItem.getDateCreatedUTCMs();
        media.uploadedDate = mediaItem.getDateAddedMs();
        media.mimeType = mediaItem.getMIMEType();
        return media;
    }

    public static SyncFolder tagToIBFFolder(Tag tag) {
        SyncFolder folder = new SyncFolder();
        folder.id = tag.getObjectId().toString();
        folder.timestamp = tag.getTimestampMs();
        folder.name = tag.getLabel();
        // Always a list, never null: empty when the tag has no cover, otherwise holding exactly
        // one id.
        folder.coverPhotoIds = new ArrayList<String>();
        if (tag.getCoverId() != null) {
            folder.coverPhotoIds.add(tag.getCoverId().toString());
        }
        // The tag type maps to AlbumType by name, so a TagType with no AlbumType of the same name
        // makes valueOf throw.
        folder.type = AlbumType.valueOf(tag.getType().name());
        folder.creationDate = tag.getDateCreatedMs();
        return folder;
    }
}
