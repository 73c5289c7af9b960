/*
 * Callback naming a tag type, once per change that touches any tag of that type.
 */
package com.amazon.gallery.framework.data.dao.mediaitem;

import com.amazon.gallery.framework.model.tags.TagType;

/**
 * Told when the media items in tags of a type change.
 */
public interface MediaTagTypeObserver {
    void onMediaItemCollectionChanged(TagType tagType);
}
