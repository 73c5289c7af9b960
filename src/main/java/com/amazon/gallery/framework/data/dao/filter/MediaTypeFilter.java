/*
 * Immutable. MediaFilter reads the package-private field and adds no condition when it is null.
 */
package com.amazon.gallery.framework.data.dao.filter;

import com.amazon.gallery.framework.model.media.MediaType;

/**
 * Keeps the media items of one type; a null type keeps every item.
 */
public final class MediaTypeFilter {

    final MediaType mediaType;

    public MediaTypeFilter(MediaType mediaType) {
        this.mediaType = mediaType;
    }
}
