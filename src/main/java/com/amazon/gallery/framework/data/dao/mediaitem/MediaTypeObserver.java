/*
 * Callback naming a media type, once per store change that touches items of that type.
 */
package com.amazon.gallery.framework.data.dao.mediaitem;

import com.amazon.gallery.framework.model.media.MediaType;

/**
 * Told when media items of a type change.
 */
public interface MediaTypeObserver {
    void onMediaItemCollectionChanged(MediaType mediaType);
}
