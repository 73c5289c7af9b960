/*
 * Holds a media item DAO and the id of one item, both given at construction and never changed, for
 * handling the errors of requests about that item.
 */
package com.amazon.gallery.framework.network.exceptions;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.model.ObjectID;

/**
 * Handles the errors of requests about one media item, which it finds through the DAO.
 */
public class MediaItemIdErrorHandler {
    private final MediaItemDao mediaItemDao;
    private final ObjectID objectID;

    public MediaItemIdErrorHandler(MediaItemDao mediaItemDao, ObjectID objectID) {
        this.mediaItemDao = mediaItemDao;
        this.objectID = objectID;
    }
}
