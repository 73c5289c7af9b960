/*
 * Lays photos out as equal square cells with PADDING around and between them. In portrait,
 * THUMBNAIL_COUNT columns fill rows left to right; otherwise THUMBNAIL_COUNT cells fill each
 * column top to bottom. initialize sets the cell size that updateLayout uses to place each
 * drawable and collect the page bounds.
 */
package com.amazon.photos.layout;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.R;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.gl.GLPhoto;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Layout Photos in a grid.
 *
 */
@ParametersAreNonnullByDefault
public class GridPhotoLayout extends AbstractLayout<Photo, GLPhoto> {
    @SuppressWarnings("unused")
    private static final String TAG = "GridPhotoLayout";

    /**
     * Number of photo postcards that fit into a single grid row
     */
    public static int THUMBNAIL_COUNT;

    static {
        Resources r = GlobalScope.getInstance().createContext().getResources();
        THUMBNAIL_COUNT = Integer.valueOf(r.getString(R.string.GRID_PHOTOS_COUNT));
    }

    /**
     * Size of margin around and between postcards in pixels
     */
    protected static final int PADDING;

    static {
        Resources r = GlobalScope.getInstance().createContext().getResources();
        // The padding is parsed from a string resource, so unlike a dimension resource it is a raw
        // pixel count with no density scaling.
        PADDING = Integer.valueOf(r.getString(R.string.GRID_PHOTOS_PADDING));
    }

    private float thumbSize;

    protected GridPhotoLayout( final List<Photo> metadataList, final RectF clientArea, final int clientAreaTopOffset, final DisplayMetrics.Orientation orientation ) {
        super(metadataList, clientArea, clientAreaTopOffset, orientation);
    }

    @Override
    protected void initialize() {
        if( orientation == DisplayMetrics.Orientation.PORTRAIT ){
            // PADDING appears THUMBNAIL_COUNT + 1 times across the span, on both outer edges and
            // between cells. A width of 600 with 4 columns and PADDING 8 gives (600 - 40) / 4 =
            // 140. Landscape applies the same split to the height.
            thumbSize = (clientArea.width() - ((THUMBNAIL_COUNT+1) * PADDING)) / THUMBNAIL_COUNT;
        }
        else{
            thumbSize = (clientArea.height() - ((THUMBNAIL_COUNT+1) * PADDING)) / THUMBNAIL_COUNT;
        }
    }

    @Override
    public int getDrawablesPerPage() {
        // This uses integer division: a count of 4 gives 4 * (16 / 3) = 4 * 5 = 20 cells, and a
        // count of 3 gives 3 * 4 = 12.
        return THUMBNAIL_COUNT * (THUMBNAIL_COUNT*4/3);
    }

    @Override
    public boolean scrollsVertically() {
        // Decided by the client area's aspect, not by the orientation field that initialize and
        // updateLayout use.
        return (clientArea.height() > clientArea.width());
    }

    @Override
    public boolean scrollsHorizontally() {
        return !scrollsVertically();
    }

    @Override
    protected GLPhoto createDrawable( final Photo metadata ) {
        return new GLPhoto( metadata );
    }

    @Override
    protected RectF updateLayout( @NonNull final List<GLPhoto> pageDrawables ) {
        final PointF nextPosition = new PointF( clientArea.left + PADDING, clientArea.top + PADDING );
        final RectF pageLayoutBounds = new RectF();
        for( final GLPhoto drawable : pageDrawables ){
            final RectF drawableRect = new RectF( nextPosition.x, nextPosition.y, nextPosition.x + thumbSize, nextPosition.y + thumbSize );
            drawable.setRect( drawableRect );

            pageLayoutBounds.union( drawableRect );
            //Lay drawables out left to right and top to bottom.
            if( orientation == DisplayMetrics.Orientation.PORTRAIT ){
                nextPosition.x += thumbSize + PADDING;
                // The test ignores the right padding, yet thumbSize makes exactly THUMBNAIL_COUNT
                // cells fit. After the last one, the next cell's right edge would pass
                // clientArea.right by thumbSize.
                if ( nextPosition.x + thumbSize > clientArea.right ) {
                    nextPosition.x = clientArea.left + PADDING;
                    nextPosition.y += thumbSize + PADDING;
                }
            }
            //Lay drawables out top to bottom and left to right
            else{
                nextPosition.y += thumbSize + PADDING;
                if ( nextPosition.y + thumbSize > clientArea.bottom ) {
                    nextPosition.x += thumbSize + PADDING;
                    nextPosition.y = clientArea.top + PADDING;
                }
            }
        }
        // The bounds are the union of the placed cells only, with no outer padding; an empty page
        // returns an all-zero RectF.
        return pageLayoutBounds;
    }
}
