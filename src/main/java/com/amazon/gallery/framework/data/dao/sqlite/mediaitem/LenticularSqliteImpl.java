/*
 * Photo whose frame paths load from the DAO on the first get and are then cached. setFrames stores
 * its own copy of the list, and the DAO's write stores it in the frame table.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import com.amazon.gallery.framework.model.media.Lenticular;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo of the LENTICULAR group; its frames are kept in the frame table.
 */
public final class LenticularSqliteImpl extends PhotoSqliteImpl implements Lenticular {

    private static final long serialVersionUID = 1L;

    /**
     * Package-visible so the DAO's write can tell frames never loaded or set (null) from a real
     * list, without causing a load.
     */
    List<String> frames;

    public LenticularSqliteImpl(LocalMediaItemDaoSqliteImpl mediaDao) {
        super(mediaDao);
    }

    @Override
    public List<String> getFrames() {
        if (frames == null) {
            // With no DAO the list starts empty, and a later save writes whatever frames were
            // added to it.
            frames = mediaDao != null ? mediaDao.loadFrames(this) : new ArrayList<String>();
        }
        return frames;
    }

    @Override
    public void setFrames(List<String> frames) {
        this.frames = new ArrayList<String>(frames);
    }
}
