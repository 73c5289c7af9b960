/*
 * Specializes MediaItemSqliteImpl as a Video that reports MediaType.VIDEO and keeps a duration in
 * a field that the Video accessors set and read.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.Video;

public final class VideoSqliteImpl extends MediaItemSqliteImpl implements Video {

    /**
     * Public, so it can be written directly; it is zero until set.
     */
    public long duration;

    public VideoSqliteImpl(LocalMediaItemDaoSqliteImpl mediaDao) {
        super(mediaDao);
    }

    @Override
    public final MediaType getType() {
        return MediaType.VIDEO;
    }

    @Override
    public final long getDuration() {
        return duration;
    }

    @Override
    public final void setDuration(long duration) {
        this.duration = duration;
    }
}
