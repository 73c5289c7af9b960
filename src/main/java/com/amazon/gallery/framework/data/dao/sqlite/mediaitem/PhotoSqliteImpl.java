/*
 * Specializes MediaItemSqliteImpl as a Photo whose only addition is reporting MediaType.PHOTO, and
 * it hands the DAO straight to the superclass.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.Photo;

public class PhotoSqliteImpl  extends MediaItemSqliteImpl implements Photo {

    public PhotoSqliteImpl(LocalMediaItemDaoSqliteImpl mediaDao) {
        super(mediaDao);
    }

    @Override
    public final MediaType getType() {
        return MediaType.PHOTO;
    }
}
