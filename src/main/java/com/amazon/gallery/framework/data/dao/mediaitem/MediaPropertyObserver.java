/*
 * Callback for media item changes filtered by one property: the store passes that property and
 * only the changed items that have it.
 */
package com.amazon.gallery.framework.data.dao.mediaitem;

import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemDaoChangeList;
import com.amazon.gallery.framework.model.media.MediaProperty;

/**
 * Told of the changes to the media items that have, or had, a property.
 */
public interface MediaPropertyObserver {
    void onMediaItemCollectionChanged(MediaProperty property, MediaItemDaoChangeList changeList);
}
