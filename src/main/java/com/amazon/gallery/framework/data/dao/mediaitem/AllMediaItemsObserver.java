/*
 * A single callback that receives each write's ChangeList, with added, modified and removed items
 * kept apart.
 */
package com.amazon.gallery.framework.data.dao.mediaitem;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * Told of every change to the media items.
 */
public interface AllMediaItemsObserver {
    void onMediaItemCollectionChanged(ChangeList<MediaItem> changeList);
}
