/*
 * Callback for changes to media items in tags that carry a property; it receives that property and
 * a change list holding only those items.
 */
package com.amazon.gallery.framework.data.dao.mediaitem;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.TagProperty;

/**
 * Told of the changes to the media items in tags that have a property.
 */
public interface MediaTagPropertyObserver {
    void onMediaItemCollectionChanged(TagProperty property, ChangeList<MediaItem> changeList);
}
