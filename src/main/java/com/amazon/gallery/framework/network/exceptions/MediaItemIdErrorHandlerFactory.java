/*
 * Builds MediaItemIdErrorHandler instances for a given ObjectID, each receiving the one
 * MediaItemDao supplied when this factory was constructed.
 */
package com.amazon.gallery.framework.network.exceptions;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.model.ObjectID;

public class MediaItemIdErrorHandlerFactory {
    private MediaItemDao mediaItemDao;

    public MediaItemIdErrorHandlerFactory(MediaItemDao mediaItemDao) {
        this.mediaItemDao = mediaItemDao;
    }

    public final MediaItemIdErrorHandler getMediaItemIdErrorHandler(ObjectID objectID) {
        return new MediaItemIdErrorHandler(this.mediaItemDao, objectID);
    }
}
