/*
 * Draws one album cell in the grid: its cover photo with a GLText label holding the album's
 * display name. The cover is looked up lazily on each preDraw and draw until a cover is found,
 * either directly from an AlbumImpl or by reading the first cover id through the metadata
 * database. Once found, it is wrapped in a GLCoverPhoto, given the current rectangle and preloaded
 * on the next preDraw. Rectangle changes go to both the cover and the label, and render and load
 * state come from the cover.
 */
package com.amazon.photos.display.gl;

import android.graphics.RectF;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.ViewToggle;
import com.amazon.photos.metadata.AlbumImpl;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws an album in the grid view: its cover photo with the album name below it.
 */
@ParametersAreNonnullByDefault
public class GLGridAlbum extends GLDrawable {
    private static final String TAG = GLGridAlbum.class.getSimpleName();

    @CheckForNull
    private GLDrawable cover;

    @NonNull
    private final Album album;

    @NonNull
    private final GLText glText;

    /* setupCoverPhotoComplete saves us a client DB read per draw call, once it is set true */
    private boolean setupCoverPhotoComplete = false;

    private boolean needsPreload = false;

    /**
     * Created from the album's data source and only read when the album is not an AlbumImpl.
     */
    final MetadataDB metadataDB;

    public GLGridAlbum(@NonNull final Album metadata) {
        super();
        album = metadata;
        metadataDB = GlobalScope.getInstance().createMetadataDB(album.getDataSource());
        glText = new GLText(metadata.getId(), ViewToggle.GRID_VIEW, album.getDisplayName());
    }

    /**
     * Until a cover is found the flag stays false, so each preDraw and draw repeats the lookup
     * and, when no cover exists, logs again.
     */
    private void setupCoverPhoto(@NonNull final Album album) {
        if (!setupCoverPhotoComplete) {
            Photo coverMetadata = null;
            if (album instanceof AlbumImpl) {
                coverMetadata = ((AlbumImpl)album).getAlbumCoverPhoto();
            } else {
                final List<ObjectID> coverPhotoIds = album.getAlbumCoverPhotos();
                if (!coverPhotoIds.isEmpty()) {
                    coverMetadata = metadataDB.getPhoto(coverPhotoIds.get(0));
                }
            }
            if (coverMetadata != null) {
                cover = new GLCoverPhoto(coverMetadata);
                // The field rect holds the last rectangle passed to setRect, so a cover created
                // late still gets the cell's current bounds.
                cover.setRect(rect);
                // Set flag to preload the cover photo the next time preDraw is called.
                setupCoverPhotoComplete = true;
                needsPreload = true;
            } else {
                Log.d(TAG, "Album %s (id=%s) doesn't have a cover photo.", album.getDisplayName(), album.getId());
            }
        }
    }

    @Override
    public Album getMetadata() {
        return album;
    }

    @Override
    public void setRect(@NonNull final RectF rectf) {
        final double dpiScaleFactor = DisplayMetrics.getYDpi() / 160.0f * 10.0f;
        /* density scale rounded to the nearest tenth, relative to a factor of 1.3 */
        final double devToXhdpiScale = Math.round(dpiScaleFactor) / 13.0;
        if (cover != null) {
            cover.setRect(rectf);
        }
        // The label's height scales with density: at 320 ydpi the factor is 20 / 13 ≈ 1.54, so the
        // strip is (int)(32 × 1.54) = 49 pixels tall. It ends one pixel below the cell's bottom
        // edge.
        glText.setRect(new RectF(rectf.left, rectf.bottom - (int)(32 * devToXhdpiScale), rectf.right, rectf.bottom + 1));

        super.setRect(rectf);
    }

    @Override
    public void preDraw(@NonNull final GL10 gl) {
        setupCoverPhoto(album);
        // The cover preloads only once, on the first preDraw after it is created.
        if (needsPreload && cover != null) {
            cover.preDraw(gl);
            needsPreload = false;
        }
    }

    @Override
    public void draw(@NonNull final GL10 gl) {
        setupCoverPhoto(album);
        if (cover != null) {
            // The cover is drawn with this album's focus state, so highlighting the album
            // highlights its cover.
            cover.setFocusedHighlight(focused);
            cover.draw(gl);
        }
        glText.draw(gl);
    }

    @Override
    public int getLoadedTextureCount() {
        // With no cover this returns 0, while the inherited total is 1, so isTextureLoaded stays
        // false until the cover's texture loads.
        return cover != null ? cover.getLoadedTextureCount() : 0;
    }

    @CheckForNull
    public GLDrawable getCover() {
        return cover;
    }

    @Override
    public boolean needsRender() {
        return cover != null && cover.needsRender();
    }
}
