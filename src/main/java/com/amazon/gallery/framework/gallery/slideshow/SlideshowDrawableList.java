/*
 * Slideshow drawable list that rotates the buffered drawables so the given start index comes
 * first, drops empty slots, and exposes the first remaining drawable as the front item.
 */
package com.amazon.gallery.framework.gallery.slideshow;

import android.util.Pair;

import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.framework.gallery.EmptyMediaItemDrawable;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.MediaItemDrawableList;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

import java.util.ArrayList;
import java.util.List;

public final class SlideshowDrawableList extends MediaItemDrawableList {
    private static final String TAG = MediaItemDrawableList.class.getName();

    public SlideshowDrawableList(MediaItemCollection mediaItemCollection) {
        super(mediaItemCollection);
    }

    public final MediaItemDrawable getFrontItem() {
        // An empty list yields a placeholder drawable rather than null.
        return !drawables.isEmpty() ? (MediaItemDrawable) drawables.get(0) : new EmptyMediaItemDrawable();
    }

    public final void commit(int startIndex) {
        List<MediaItemDrawable> committedDrawables = new ArrayList<MediaItemDrawable>();
        List<Integer> committedIndices = new ArrayList<Integer>();

        for (int i = 0; i < drawablesBuffer.size(); i++) {
            // Walks the buffer circularly from startIndex. With 5 slots and startIndex 3, the
            // order is 3, 4, 0, 1, 2. Null slots are skipped, and committedIndices keeps each
            // drawable's original buffer index.
            int index = (startIndex + i) % drawablesBuffer.size();
            if (this.drawablesBuffer.get(index) != null) {
                committedDrawables.add((MediaItemDrawable) this.drawablesBuffer.get(index));
                committedIndices.add(index);
            }
        }

        drawables = committedDrawables;
        committedItems = new Pair<List<Integer>, List>(committedIndices, committedDrawables);

        // Requests a redraw so the new order is shown.
        RenderDecision.needsRender();
    }
}
