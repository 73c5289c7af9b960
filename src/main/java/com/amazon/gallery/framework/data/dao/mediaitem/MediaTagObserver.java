/*
 * Callback naming one tag whose media items a store change touched.
 */
package com.amazon.gallery.framework.data.dao.mediaitem;

import com.amazon.gallery.framework.model.tags.Tag;

/**
 * Told when the media items in a tag change.
 */
public interface MediaTagObserver {
    void onMediaItemCollectionChanged(Tag tag);
}
