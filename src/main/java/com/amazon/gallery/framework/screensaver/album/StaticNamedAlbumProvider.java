/*
 * Base for providers whose single album has a fixed key given at construction. containsAlbumKey
 * compares that key directly without querying the library, and it is final so subclasses keep this
 * rule.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;

public abstract class StaticNamedAlbumProvider extends PhotosAlbumProvider {
    protected final String albumKey;

    public StaticNamedAlbumProvider(Context context, String albumKey, MediaItemDao mediaItemDao, SortTypeDao sortTypeDao) {
        super(context, mediaItemDao, sortTypeDao);
        this.albumKey = albumKey;
    }

    public final boolean containsAlbumKey(String albumKey) {
        // A null on either side never matches.
        if (albumKey == null || this.albumKey == null) {
            return false;
        }
        return this.albumKey.equals(albumKey);
    }
}
