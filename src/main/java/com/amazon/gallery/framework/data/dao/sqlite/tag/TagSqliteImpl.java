/*
 * Holds one tag's row of the tag table in memory, along with its sync bookkeeping. Most fields are
 * plain get/set pairs. Properties go through setProperty, which keeps mutually exclusive
 * properties from being held together. Identity rests on the object id: equals and hashCode both
 * read it, and a tag without one equals only itself.
 */
package com.amazon.gallery.framework.data.dao.sqlite.tag;

import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A tag as the tag table stores it. Two tags with the same id are equal.
 */
public final class TagSqliteImpl implements Tag {

    private static final long serialVersionUID = 1L;

    private final TagType type;
    /** The row id, 0 until the tag is stored. */
    long id;
    private ObjectID objectId;
    private String label;
    private String localPath;
    private ObjectID coverId;
    private ObjectID customCoverId;
    /**
     * An EnumSet, so iteration follows the enum's declared order and duplicates cannot occur.
     */
    private final Set<TagProperty> properties = EnumSet.noneOf(TagProperty.class);
    private long dateCreatedMs;
    private long sortDateMs;
    private boolean hasSortDate;
    private long timestampMs;
    /**
     * A new tag starts at the current schema version unless setDatabaseVersion overrides it.
     */
    private int databaseVersion = GalleryDBConnectionManager.DATABASE_VERSION;
    /**
     * These two sync versions and id are package-private with no setter here, so only code in this
     * package can write them.
     */
    long tagSyncVersion;
    long mediaItemsSyncVersion;

    public TagSqliteImpl(TagType type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    @Override
    public TagType getType() {
        return type;
    }

    @Override
    public ObjectID getObjectId() {
        return objectId;
    }

    @Override
    public void setObjectId(ObjectID objectId) {
        this.objectId = objectId;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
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
    public ObjectID getCoverId() {
        return coverId;
    }

    @Override
    public void setCoverId(ObjectID coverId) {
        this.coverId = coverId;
    }

    @Override
    public ObjectID getCustomCoverId() {
        return customCoverId;
    }

    @Override
    public void setCustomCoverId(ObjectID customCoverId) {
        this.customCoverId = customCoverId;
    }

    /**
     * Returns the live set, not a copy, so changes made through it bypass setProperty's exclusion
     * rules.
     */
    Set<TagProperty> getProperties() {
        return properties;
    }

    /**
     * Clears first, then applies each property through setProperty in the argument's iteration
     * order. A later property can therefore evict an earlier one that it excludes.
     */
    public void setProperties(Set<TagProperty> properties) {
        this.properties.clear();
        for (TagProperty property : properties) {
            setProperty(property);
        }
    }

    @Override
    public boolean hasProperty(TagProperty property) {
        return properties.contains(property);
    }

    @Override
    public void setProperty(TagProperty property) {
        // Drops every held property that the new one excludes, using the iterator's remove so the
        // set can shrink while it is being walked.
        for (Iterator<TagProperty> it = properties.iterator(); it.hasNext();) {
            if (property.excludes(it.next())) {
                it.remove();
            }
        }
        // A property that clears its group is used only for the removal above and is never stored
        // itself. Setting it while the set holds a property it excludes leaves the set with
        // neither.
        if (!property.clearsGroup()) {
            properties.add(property);
        }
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
    public long getSortDateMs() {
        return sortDateMs;
    }

    @Override
    public void setSortDateMs(long sortDateMs) {
        this.sortDateMs = sortDateMs;
    }

    @Override
    public boolean hasSortDate() {
        return hasSortDate;
    }

    @Override
    public void setHasSortDate(boolean hasSortDate) {
        this.hasSortDate = hasSortDate;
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
    public int getDatabaseVersion() {
        return databaseVersion;
    }

    @Override
    public void setDatabaseVersion(int databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    @Override
    public long getTagSyncVersion() {
        return tagSyncVersion;
    }

    @Override
    public long getMediaItemsSyncVersion() {
        return mediaItemsSyncVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A tag without an object id equals only itself. Otherwise, any Tag with an equal object
        // id matches, whatever its class or other fields.
        return objectId != null && o instanceof Tag && objectId.equals(((Tag) o).getObjectId());
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash when there is no object id, to agree with equals.
        // Setting the object id after the tag is in a hash set changes its hash, so set it first.
        return objectId == null ? System.identityHashCode(this) : objectId.hashCode();
    }
}
