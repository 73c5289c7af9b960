/*
 * Mutable model of one media item, persisted under an ObjectID through Persistable. Most fields
 * have a paired getter and setter. It also exposes a fixed type, an optional upload id, a sync
 * state, a set of properties queried with hasProperty, the tags holding it and a free-form string
 * metadata map.
 */
package com.amazon.gallery.framework.model.media;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.tags.Tag;

import java.util.Map;
import java.util.Set;

/**
 * A photo or video, local, in the cloud or both. Times are in milliseconds since the epoch.
 */
public interface MediaItem extends Persistable {
    /**
     * Fixed for each item: unlike the group type below, it has no setter.
     */
    MediaType getType();

    GroupType getGroupType();

    void setGroupType(GroupType groupType);

    /**
     * The cloud id this local item was uploaded under, or null.
     */
    ObjectID getUploadedObjectId();

    String getName();

    void setName(String name);

    String getMIMEType();

    void setMIMEType(String mimeType);

    String getLocalPath();

    void setLocalPath(String localPath);

    int getWidth();

    void setWidth(int width);

    int getHeight();

    void setHeight(int height);

    /**
     * Clockwise rotation in degrees: 0, 90, 180 or 270.
     */
    int getOrientation();

    int getAssetHash();

    void setAssetHash(int assetHash);

    long getDateCreatedMs();

    void setDateCreatedMs(long dateCreatedMs);

    long getDateCreatedUTCMs();

    void setDateCreatedUTCMs(long dateCreatedUTCMs);

    long getDateAddedMs();

    void setDateAddedMs(long dateAddedMs);

    long getDateModifiedMs();

    void setDateModifiedMs(long dateModifiedMs);

    long getTimestampMs();

    void setTimestampMs(long timestampMs);

    /**
     * True when the item has a creation date.
     */
    boolean hasDate();

    SyncState getSyncState();

    void setSyncState(SyncState syncState);

    /**
     * Holds MediaProperty values; MediaItemUtil.isLocalMediaItem tests for LOCAL through
     * hasProperty rather than reading this set.
     */
    Set<MediaProperty> getProperties();

    void setProperties(Set<MediaProperty> properties);

    boolean hasProperty(MediaProperty property);

    Set<Tag> getTags();

    void setTags(Set<Tag> tags);

    Map<String, String> getMetadata();

    void setMetadata(Map<String, String> metadata);
}
