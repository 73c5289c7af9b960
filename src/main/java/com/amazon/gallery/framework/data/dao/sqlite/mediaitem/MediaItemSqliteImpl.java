/*
 * Adds the row id and media store id to the media item bean. It loads the item's tags and metadata
 * through the dao on first read and caches them in the bean's fields; forgetTags clears the tag
 * cache so the next getTags call reloads it.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import com.amazon.gallery.framework.data.model.MediaItemBeanImpl;
import com.amazon.gallery.framework.model.tags.Tag;

import java.util.Map;
import java.util.Set;

/**
 * A media item as the media_item table stores it. Its tags and metadata are read from the
 * database the first time they are asked for.
 */
public abstract class MediaItemSqliteImpl extends MediaItemBeanImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after the item is deserialized, and the getters then return
     * whatever the bean holds without loading.
     */
    protected final transient LocalMediaItemDaoSqliteImpl mediaDao;
    /** The row id, 0 until the item is stored. */
    long id;
    /** The media store id of a device item, else 0. */
    long localId;

    public MediaItemSqliteImpl(LocalMediaItemDaoSqliteImpl mediaDao) {
        this.mediaDao = mediaDao;
    }

    /**
     * The media store id of a device item, else 0.
     */
    public final long getLocalId() {
        return localId;
    }

    @Override
    public final Set<Tag> getTags() {
        // A loaded set is reused until forgetTags clears it.
        if (tags == null && mediaDao != null) {
            tags = mediaDao.loadTags(this);
        }
        return super.getTags();
    }

    @Override
    public final Map<String, String> getMetadata() {
        if (metadata == null && mediaDao != null) {
            metadata = mediaDao.loadMetadata(this);
        }
        return super.getMetadata();
    }

    final void forgetTags() {
        tags = null;
    }

    final boolean tagsLoaded() {
        return tags != null;
    }

    final boolean metadataLoaded() {
        return metadata != null;
    }
}
