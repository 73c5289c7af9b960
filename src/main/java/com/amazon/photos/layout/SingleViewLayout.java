/*
 * Gives every photo its own page the size of the client area, set one after another to the right.
 * The layout reports one drawable per page and horizontal scrolling only. Each drawable is created
 * scaled to fit, so the whole photo shows inside its page.
 */
package com.amazon.photos.layout;

import android.graphics.RectF;

import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.gl.GLPhoto;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Lays out the photos of an album one per screen, side by side, each scaled to fit the whole
 * view; the single and zoom views page through them.
 */
@ParametersAreNonnullByDefault
class SingleViewLayout extends AbstractLayout<Photo, GLPhoto> {

    SingleViewLayout(final List<Photo> metadataList, final RectF viewArea, final DisplayMetrics.Orientation orientation) {
        super(metadataList, viewArea, 0, orientation);
    }

    @Override
    protected void initialize() {
    }

    @NonNull
    @Override
    protected GLPhoto createDrawable(final Photo metadata) {
        final GLPhoto photo = new GLPhoto(metadata);
        photo.setScaleMode(GLPhoto.ScaleMode.SCALE_TO_FIT);
        return photo;
    }

    @NonNull
    @Override
    protected RectF updateLayout(final List<GLPhoto> drawables) {
        // Starts as a zero-width strip at the client's left; each page begins at its right edge
        // and then widens it. With left 0, width 800 and three photos, pages run 0 to 800, 800 to
        // 1600 and 1600 to 2400, and the bounds end at 2400; no photos leave zero width.
        final RectF bounds = new RectF(clientArea.left, clientArea.top, clientArea.left, clientArea.bottom);
        for (final GLPhoto drawable : drawables) {
            final RectF page = new RectF(bounds.right, clientArea.top, bounds.right + clientArea.width(), clientArea.bottom);
            drawable.setRect(page);
            bounds.right = page.right;
        }
        return bounds;
    }

    @Override
    public int getDrawablesPerPage() {
        return 1;
    }

    @Override
    public boolean scrollsVertically() {
        return false;
    }

    @Override
    public boolean scrollsHorizontally() {
        return true;
    }
}
