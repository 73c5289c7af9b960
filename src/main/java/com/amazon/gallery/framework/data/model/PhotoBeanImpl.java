/*
 * Gives the shared in-memory media item fields the photo media type; equality and every other
 * field come from MediaItemBeanImpl.
 */
package com.amazon.gallery.framework.data.model;

import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.Photo;

/**
 * A photo that lives only in memory, such as a file another app asked to show.
 */
public final class PhotoBeanImpl extends MediaItemBeanImpl implements Photo {

    private static final long serialVersionUID = 1L;

    @Override
    public MediaType getType() {
        return MediaType.PHOTO;
    }
}
