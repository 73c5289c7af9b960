/*
 * Album backed by one tag, holding a cover item, a display name and an item count that its
 * provider computes. Its key is the tag's object id as a string, the same form TagAlbumProvider
 * parses back to find the tag. isValidPreference answers true, unlike the fixed albums.
 */
package com.amazon.gallery.framework.screensaver.album;

import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;

public final class TagAlbum implements ScreenSaverAlbum {
    private final CoverIdWarehouse coverIdWarehouse;
    private MediaItem coverItem;
    private int count;
    private String name;
    private Tag tag;

    public TagAlbum(CoverIdWarehouse coverIdWarehouse, Tag tag, MediaItem coverItem, String name, int count) {
        this.coverIdWarehouse = coverIdWarehouse;
        this.tag = tag;
        this.coverItem = coverItem;
        this.name = name;
        this.count = count;
    }

    public final String getName() {
        return this.name;
    }

    public final String getKey() {
        return this.tag.getObjectId().toString();
    }

    public final int getCount() {
        return this.count;
    }

    public final boolean isValidPreference() {
        return true;
    }
}
