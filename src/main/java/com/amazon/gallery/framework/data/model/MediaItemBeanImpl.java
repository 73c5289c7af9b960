/*
 * Holds a media item's fields in memory for subclasses that name the media type. Plain fields have
 * get/set pairs. The property, tag and metadata collections are copied on set but handed out live
 * on get, and tags and metadata are created only when first asked for. Identity rests on the
 * object id, as for tags.
 */
package com.amazon.gallery.framework.data.model;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A media item held in memory. Two items with the same id are equal.
 */
public abstract class MediaItemBeanImpl implements MediaItem {

    private static final long serialVersionUID = 1L;

    private ObjectID objectId;
    /**
     * Group type here, and sync state below, start at NONE rather than null, so readers never get
     * null unless a setter passes it.
     */
    private GroupType groupType = GroupType.NONE;
    private String name;
    private String mimeType;
    private String localPath;
    private int width;
    private int height;
    private int orientation;
    private int assetHash;
    private long dateCreatedMs;
    private long dateCreatedUTCMs;
    private long dateAddedMs;
    private long dateModifiedMs;
    private long timestampMs;
    private SyncState syncState = SyncState.NONE;
    private Set<MediaProperty> properties = new HashSet<MediaProperty>();
    /**
     * Protected and lazily created, so subclasses reading these directly may find null before
     * getTags or getMetadata has run.
     */
    protected Set<Tag> tags;
    protected Map<String, String> metadata;

    @Override
    public ObjectID getObjectId() {
        return objectId;
    }

    @Override
    public void setObjectId(ObjectID objectId) {
        this.objectId = objectId;
    }

    @Override
    public GroupType getGroupType() {
        return groupType;
    }

    @Override
    public void setGroupType(GroupType groupType) {
        this.groupType = groupType;
    }

    /**
     * A device item that also has a cloud id was uploaded under it.
     */
    @Override
    public ObjectID getUploadedObjectId() {
        // Both conditions must hold: the LOCAL property, and a cloud item according to
        // MediaItemUtil. A device-only item or a cloud-only item yields null.
        return hasProperty(CommonMediaProperty.LOCAL) && MediaItemUtil.isCloudMediaItem(this) ? objectId : null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getMIMEType() {
        return mimeType;
    }

    @Override
    public void setMIMEType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public int getAssetHash() {
        return assetHash;
    }

    @Override
    public void setAssetHash(int assetHash) {
        this.assetHash = assetHash;
    }

    @Override
    public long getDateCreatedMs() {
        return dateCreatedMs;
    }

    @Override
    public void setDateCreatedMs(long dateCreatedMs) {
        this.dateCreatedMs = dateCreatedMs;
    }

    @Override
    public long getDateCreatedUTCMs() {
        return dateCreatedUTCMs;
    }

    @Override
    public void setDateCreatedUTCMs(long dateCreatedUTCMs) {
        this.dateCreatedUTCMs = dateCreatedUTCMs;
    }

    @Override
    public long getDateAddedMs() {
        return dateAddedMs;
    }

    @Override
    public void setDateAddedMs(long dateAddedMs) {
        this.dateAddedMs = dateAddedMs;
    }

    @Override
    public long getDateModifiedMs() {
        return dateModifiedMs;
    }

    @Override
    public void setDateModifiedMs(long dateModifiedMs) {
        this.dateModifiedMs = dateModifiedMs;
    }

    @Override
    public long getTimestampMs() {
        return timestampMs;
    }

    @Override
    public void setTimestampMs(long timestampMs) {
        this.timestampMs = timestampMs;
    }

    @Override
    public boolean hasDate() {
        // A zero creation time counts as no date; any other value, even a negative one, counts as
        // dated.
        return dateCreatedMs != 0;
    }

    @Override
    public SyncState getSyncState() {
        return syncState;
    }

    @Override
    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    @Override
    public Set<MediaProperty> getProperties() {
        // Returns the live set, so adding to it changes the item's properties directly.
        return properties;
    }

    @Override
    public void setProperties(Set<MediaProperty> properties) {
        // Copies the argument, so later changes to the caller's set do not reach the item. A null
        // argument throws from the HashSet constructor.
        this.properties = new HashSet<MediaProperty>(properties);
    }

    @Override
    public boolean hasProperty(MediaProperty property) {
        return properties.contains(property);
    }

    @Override
    public Set<Tag> getTags() {
        // Creates the set on first use, so callers can add to the returned set and have the
        // additions kept.
        if (tags == null) {
            tags = new HashSet<Tag>();
        }
        return tags;
    }

    @Override
    public void setTags(Set<Tag> tags) {
        // Copies the argument, as setProperties does, so later edits to the caller's set are not
        // seen.
        this.tags = new HashSet<Tag>(tags);
    }

    @Override
    public Map<String, String> getMetadata() {
        // Created on first request, like the tags, and returned live.
        if (metadata == null) {
            metadata = new HashMap<String, String>();
        }
        return metadata;
    }

    @Override
    public void setMetadata(Map<String, String> metadata) {
        // Copies the map; a null argument throws from the HashMap constructor.
        this.metadata = new HashMap<String, String>(metadata);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An item with no object id equals only itself. Otherwise, any MediaItem with an equal
        // object id matches, whichever subclass it is.
        return objectId != null && o instanceof MediaItem && objectId.equals(((MediaItem) o).getObjectId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash when there is no object id, to agree with equals. Changing the
        // object id while the item is in a hash set or map changes its hash.
        return objectId == null ? System.identityHashCode(this) : objectId.hashCode();
    }
}
