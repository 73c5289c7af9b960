/*
 * Lays album thumbnails out as rows of square cells with a shelf image under each row, in a layout
 * that only scrolls vertically. Column counts and paddings are read from resources once, when the
 * class loads. initialize derives the cell size from the client width; until it runs, thumbSize is
 * 0. updateLayout and createResources both start at clientArea.top plus TOP_PADDING and step rows
 * by thumbSize plus BOTTOM_PADDING, which keeps each shelf lined up under its row.
 */
package com.amazon.photos.layout;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.R;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.gl.GLGridAlbum;
import com.amazon.photos.display.gl.GLImageResource;
import com.amazon.photos.model.Album;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Layout Albums in a grid.
 */
@ParametersAreNonnullByDefault
public class GridAlbumLayout extends AbstractLayout<Album, GLGridAlbum> {
    private static final String TAG = "GridAlbumLayout";

    private static final int THUMBNAIL_COUNT_LANDSCAPE;
    public static int THUMBNAIL_COUNT_PORTRAIT;

    static {
        Resources r = GlobalScope.getInstance().createContext().getResources();
        // The counts are stored as strings and parsed here, so a non-numeric resource throws
        // NumberFormatException and the class fails to initialize.
        THUMBNAIL_COUNT_LANDSCAPE = Integer.valueOf(r.getString(R.string.GRID_ALBUM_LANDSCAPE_COUNT));
        THUMBNAIL_COUNT_PORTRAIT = Integer.valueOf(r.getString(R.string.GRID_ALBUM_PORTRAIT_COUNT));
    }

    private static final int SIDE_PADDING;
    private static final int BOTTOM_PADDING;
    private static final int TOP_PADDING;
    private static final int ROW_PADDING;
    protected static final int PADDING;

    static {
        Resources r = GlobalScope.getInstance().createContext().getResources();
        SIDE_PADDING = r.getDimensionPixelSize(R.dimen.GRID_ALBUM_SIDE_PADDING);
        BOTTOM_PADDING = r.getDimensionPixelSize(R.dimen.GRID_ALBUM_BOTTOM_PADDING);
        TOP_PADDING = r.getDimensionPixelSize(R.dimen.GRID_ALBUM_TOP_PADDING);
        ROW_PADDING = r.getDimensionPixelSize(R.dimen.GRID_ALBUM_ROW_PADDING);
        PADDING = r.getDimensionPixelSize(R.dimen.GRID_ALBUM_PADDING);
    }
   
    private static final int SHELVES_HEIGHT = 290;
    
    private float thumbSize;
    
    protected GridAlbumLayout( final List<Album> metadataList, final RectF clientArea, final int clientAreaTopOffset,
            final DisplayMetrics.Orientation orientation) {
        super(metadataList, clientArea, clientAreaTopOffset, orientation);
    }

    @Override
    protected boolean supportsFullScreenMode() {
        return false;
    }

    @Override
    protected void initialize() {
        if (orientation == DisplayMetrics.Orientation.PORTRAIT) {
            // The cell width is the client width minus both side paddings and the gaps between
            // columns, split evenly; the division is done in float. With width 800, SIDE_PADDING
            // 20, PADDING 10 and 4 columns: (800 - 40 - 30) / 4 = 182.5.
            thumbSize = (clientArea.width()-(SIDE_PADDING*2)-(THUMBNAIL_COUNT_PORTRAIT-1)*PADDING)/THUMBNAIL_COUNT_PORTRAIT;
        }
        else { 
            thumbSize = (clientArea.width()-(SIDE_PADDING*2)-((THUMBNAIL_COUNT_LANDSCAPE-1)*PADDING))/THUMBNAIL_COUNT_LANDSCAPE;
        }

    }

    @Override
    public int getDrawablesPerPage() {
        return ((orientation == DisplayMetrics.Orientation.PORTRAIT) ? THUMBNAIL_COUNT_PORTRAIT * 4 : THUMBNAIL_COUNT_LANDSCAPE * 4 );
    }

    @Override
    public boolean scrollsVertically() {
        return true;
    }

    @Override
    public boolean scrollsHorizontally() {
        return false;
    }

    @Override
    protected GLGridAlbum createDrawable(final Album metadata) {
        return new GLGridAlbum(metadata);
    }

    @Override
    protected RectF updateLayout(@NonNull final List<GLGridAlbum> pageDrawables) {
        PointF nextPosition = new PointF( clientArea.left + SIDE_PADDING, clientArea.top + TOP_PADDING );
        final RectF pageLayoutBounds = new RectF();
      //Lay drawables out left to right and top to bottom.
        for( int k = 0 , size = pageDrawables.size(); k < size; ++k ) {
            final RectF drawableRect = new RectF( nextPosition.x, nextPosition.y, nextPosition.x + thumbSize, nextPosition.y + thumbSize );
            final GLDrawable drawable = pageDrawables.get(k);
            drawable.setRect( drawableRect );
            // The first union into the empty RectF just copies drawableRect, so the bounds start
            // at the first cell and not at the origin.
            pageLayoutBounds.union(drawableRect);

            nextPosition.x += thumbSize + PADDING ;
            // Wraps to a new row when the next cell would cross the right side padding, and also
            // after the last drawable. For a non-empty page this leaves nextPosition.y one row
            // pitch below the top of the last row.
            if ( nextPosition.x + thumbSize > clientArea.right - SIDE_PADDING || k == size-1) {
                nextPosition.x = clientArea.left + SIDE_PADDING ;
                nextPosition.y += thumbSize + BOTTOM_PADDING;
            }
        }
        // Because of the trailing wrap, bottom ends up at the last row's top plus thumbSize plus
        // BOTTOM_PADDING minus TOP_PADDING. For an empty page the bounds stay zero except bottom,
        // which becomes clientArea.top.
        pageLayoutBounds.bottom = nextPosition.y - TOP_PADDING;
        return pageLayoutBounds;
    }

    @Override
    protected List<GLDrawable> createResources( @NonNull final List<GLGridAlbum> drawables ) {
        // Here the column count is chosen by the client area's aspect, not by the orientation
        // field used elsewhere.
        final int thumbsPerRow = (clientArea.height() > clientArea.width()) ? THUMBNAIL_COUNT_PORTRAIT : THUMBNAIL_COUNT_LANDSCAPE;
        float screensize = (orientation == DisplayMetrics.Orientation.LANDSCAPE) ? DisplayMetrics.getScreenWidthPX() : DisplayMetrics.getScreenHeightPX();
        // Makes enough shelves to cover the screen even when there are few albums, or one per
        // album row if that is more. The second term adds a row even on an exact multiple: 8
        // albums at 4 per row give 3.
        final int rows = Math.max( (int) FloatMath.ceil(screensize / (thumbSize + (float)BOTTOM_PADDING)), 
                                  drawables.size() == 0 ? 0 : drawables.size() / thumbsPerRow + 1);
        final List<GLDrawable> shelves = new ArrayList<GLDrawable>( rows );
        PointF nextPosition = new PointF( clientArea.left, clientArea.top + TOP_PADDING);
        for( int i = 0; i < rows; i++ ){
            final GLImageResource shelf = new GLImageResource( R.drawable.shelf_amzn );
            RectF shelfRect = new RectF();
            // SHELVES_HEIGHT / 2 is integer division, giving 145, and top and bottom differ by
            // exactly that. Each shelf is centred PADDING / 2 plus ROW_PADDING below the cell
            // bottom and spans the full client width, ignoring the side paddings.
            shelfRect.set( nextPosition.x, nextPosition.y + thumbSize + ((float)PADDING - SHELVES_HEIGHT / 2)*.5f + (float)ROW_PADDING,
                    nextPosition.x + clientArea.width(),
                    nextPosition.y + thumbSize + ((float)PADDING + SHELVES_HEIGHT / 2)*.5f + (float)ROW_PADDING);
            shelf.setRect( shelfRect );
            shelves.add( shelf );
            nextPosition.y += thumbSize + (float)BOTTOM_PADDING;
        }
        return shelves;
    }
}
