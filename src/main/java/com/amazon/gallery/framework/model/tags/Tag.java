/*
 * Mutable model of a collection, persisted under an ObjectID through Persistable. It holds a
 * label, an optional local path, an automatic cover and an optional user cover, and dates. It also
 * holds TagProperty flags, set one at a time under TagProperty's group rules, and sync version
 * numbers.
 */
package com.amazon.gallery.framework.model.tags;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;

/**
 * A collection of media items: a cloud album, folder or source, or a device folder.
 */
public interface Tag extends Persistable {
    TagType getType();

    String getLabel();

    void setLabel(String label);

    /**
     * The folder's path for a device folder, else null.
     */
    String getLocalPath();

    void setLocalPath(String localPath);

    ObjectID getCoverId();

    void setCoverId(ObjectID coverId);

    /**
     * The cover the user picked, or null.
     */
    ObjectID getCustomCoverId();

    void setCustomCoverId(ObjectID customCoverId);

    boolean hasProperty(TagProperty property);

    /**
     * Adds the property, or for a NO_ property clears its group.
     */
    void setProperty(TagProperty property);

    long getDateCreatedMs();

    void setDateCreatedMs(long dateCreatedMs);

    long getSortDateMs();

    void setSortDateMs(long sortDateMs);

    /**
     * A flag kept apart from the sort date value, with its own setter.
     */
    boolean hasSortDate();

    void setHasSortDate(boolean hasSortDate);

    long getTimestampMs();

    void setTimestampMs(long timestampMs);

    /**
     * The database version the tag's items were last synced under.
     */
    int getDatabaseVersion();

    void setDatabaseVersion(int databaseVersion);

    /**
     * Grows each time a sync sees the tag changed in the cloud.
     */
    long getTagSyncVersion();

    /**
     * The tag sync version its media items were last synced at.
     */
    long getMediaItemsSyncVersion();
}
