/*
 * A mutable record of what a gallery view shows and where its focus sits. Each typed setter
 * switches collectionType to its own kind before it stores the value. The last setter called
 * therefore decides which of tag, mediaProperty, mediaType or customDataSet the collection is read
 * from, and the other fields keep their old values.
 */
package com.amazon.gallery.framework.gallery.view;

import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;

/**
 * Describes what a view shows: a collection, picked by its type and the matching tag, property,
 * media type or custom data set, and, in single view, the media item shown. A new descriptor shows
 * every item.
 */
public class ViewDescriptor {
    public enum CollectionType {
        TAG,
        MEDIA_PROPERTY,
        MEDIA_TYPE,
        EVERYTHING,
        CUSTOM_DATA_SET
    }

    /**
     * The public fields can be written directly, but writing mediaProperty or mediaType without
     * its setter leaves collectionType unchanged.
     */
    public CollectionType collectionType = CollectionType.EVERYTHING;
    /**
     * This field is package-private, so outside this package it is set only through setTag, which
     * also makes TAG the collection type.
     */
    Tag tag;
    public MediaProperty mediaProperty;
    public MediaType mediaType;
    public MediaItemCollection customDataSet;
    /**
     * True to show only the items on the device.
     */
    public boolean localOnly;
    /**
     * The sort type of the collection, or null for the default of the collection type.
     */
    public MediaItemSortType mediaItemSortType;
    /**
     * Set when the collection was sorted anew, so its first item becomes the tag's cover.
     */
    public boolean sortingChanged;

    /**
     * The media item shown in single view, or null in the collection view.
     */
    public ObjectID mediaItem;
    public MediaType mediaItemType;
    /**
     * This is the position of the focused item within the collection's media items.
     * SingleViewMediaPlayerManager reads it to pick the item to play and treats an index outside
     * the list as no item.
     */
    public int focusedMediaItemIndex;
    public int focusedLayoutIndex;
    public int collectionSize;

    public final Tag getTag() {
        return tag;
    }

    public final void setTag(Tag tag) {
        this.collectionType = CollectionType.TAG;
        this.tag = tag;
    }

    public final void setMediaProperty(MediaProperty mediaProperty) {
        this.collectionType = CollectionType.MEDIA_PROPERTY;
        this.mediaProperty = mediaProperty;
    }

    public final void setMediaType(MediaType mediaType) {
        this.collectionType = CollectionType.MEDIA_TYPE;
        this.mediaType = mediaType;
    }

    /**
     * Shows the given items; null gives no custom set and keeps the collection chosen before.
     */
    public final void setCustomDataSet(MediaItemCollection customDataSet) {
        // Only a non-null set switches the type. For example, after setTag(t), a call to
        // setCustomDataSet(null) leaves collectionType at TAG.
        if (customDataSet != null) {
            this.collectionType = CollectionType.CUSTOM_DATA_SET;
        }
        this.customDataSet = customDataSet;
    }

    public final void setMediaItemSortType(MediaItemSortType mediaItemSortType) {
        this.mediaItemSortType = mediaItemSortType;
    }
}
