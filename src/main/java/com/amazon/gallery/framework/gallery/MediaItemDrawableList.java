/*
 * Exposes a media collection as layout items, creating each item's drawable on first request and
 * caching it by position. Item count comes straight from the collection, and a null drawable is
 * replaced by an empty placeholder.
 */
package com.amazon.gallery.framework.gallery;

import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutItemList;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

import java.util.Collections;
import java.util.List;

public class MediaItemDrawableList extends DrawableItemList implements DrawableList, LayoutItemList {
    protected List<MediaItemDrawable> mediaItemDrawables = Collections.emptyList();

    private static final String TAG = MediaItemDrawableList.class.getName();

    public MediaItemDrawableList(MediaItemCollection collection) {
        super(collection);
    }

    @Override
    public final int getItemCount() {
        return collection.getMediaItems().size();
    }

    /**
     * The first request for a position creates the drawable, registers it with the scene graph and
     * buffer, and sets isDirty. Later requests return the buffered instance.
     */
    @Override
    public final LayoutItem getItem(int position) {
        LayoutItem layoutItem = null;
        try {
            if (!drawablesBuffer.containsKey(position)) {
                MediaItemDrawable mediaItemDrawable = createMediaItemDrawable(position);
                sceneGraph.addItem(position, mediaItemDrawable);
                drawablesBuffer.put(position, mediaItemDrawable);
                isDirty = true;
            }
            layoutItem = (LayoutItem) drawablesBuffer.get(position);
        } catch (IndexOutOfBoundsException e) {
            GLogger.ix(TAG, "underlying data changed, this layout is no longer valid, a refresh should " +
                    "happen soon", e);
        }
        return layoutItem;
    }

    /**
     * Turns a null from the base class into an EmptyMediaItemDrawable, so the scene graph and
     * buffer never receive null.
     */
    @Override
    public final MediaItemDrawable createMediaItemDrawable(int i) {
        MediaItemDrawable mediaItemDrawable = super.createMediaItemDrawable(i);
        if (mediaItemDrawable == null) {
            mediaItemDrawable = new EmptyMediaItemDrawable();
        }
        return mediaItemDrawable;
    }

    @Override
    public final List<MediaItemDrawable> getDrawables() {
        return (List<MediaItemDrawable>)drawables;
    }
}
