/*
 * Picks the layout class for a view mode, builds it and returns it ready to draw: album modes get
 * the album grid, the album view the photo grid, and every other mode the one-photo layout. The
 * list is cast to the kind the chosen layout expects.
 */
package com.amazon.photos.layout;

import android.graphics.RectF;

import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Makes the layout of each view mode: a grid of albums for the album covers, a grid of photos for
 * an album, and one photo per screen for the single and zoom views.
 */
public class LayoutFactory {

    /**
     * Makes and lays out the layout of the items for the view mode.
     *
     * @param items albums for the album cover view, photos for the others; the layout keeps this
     *        list, which the caller hands over
     * @param viewArea the view's area
     * @param topOffset the height of the chrome at the top of the view
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public AbstractLayout<? extends Metadata, ? extends GLDrawable> createLayout(@NonNull final ViewMode viewMode,
            @NonNull final List<? extends Metadata> items, @NonNull final RectF viewArea, final int topOffset,
            @NonNull final DisplayMetrics.Orientation orientation) {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> layout;
        // The generic cast checks nothing at runtime, so the caller must pass albums for the two
        // album modes and photos otherwise, or a wrong element fails only when the layout reads
        // it.
        switch (viewMode) {
        case ALBUM_COVER_VIEW:
        case ALBUM_LIST_VIEW:
            layout = new GridAlbumLayout((List<Album>) items, viewArea, topOffset, orientation);
            break;
        case ALBUM_VIEW:
            layout = new GridPhotoLayout((List<Photo>) items, viewArea, topOffset, orientation);
            break;
        default:
            // The one-photo layout takes no top offset.
            layout = new SingleViewLayout((List<Photo>) items, viewArea, orientation);
            break;
        }
        layout.build();
        return layout;
    }
}
