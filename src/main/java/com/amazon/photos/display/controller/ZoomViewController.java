/*
 * Pinch and drag first call photo(), which notices a new layout from the StateManager, resets zoom
 * and offset, and records the focused photo's rect as the fitted size. apply() then rebuilds the
 * photo's rect from that fitted rect, the zoom and the clamped offset, and asks for a frame. The
 * photo, fitted rect, zoom and offsets are state shared by these two helpers and hold only for the
 * layout in zoomedLayout. Fling does nothing, and taps and double taps go straight to the
 * StateManager.
 */
package com.amazon.photos.display.controller;

import android.graphics.RectF;

import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.gl.GLPhoto;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.layout.AbstractLayout;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.model.Metadata;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The controller of the zoom view: a pinch zooms the photo in focus, between its fitted size and
 * four times that, a drag moves it while it is larger than the view, a tap hides or shows the
 * chrome, and a double tap, or pinching back to the fitted size, goes back to the single view.
 */
public class ZoomViewController extends AbstractController {

    /**
     * Upper bound of the zoom relative to the fitted size; 1 is the lower bound.
     */
    private static final float MAX_ZOOM = 4.0f;

    /** The layout whose photo is zoomed; a new layout starts at the fitted size. */
    @CheckForNull
    private AbstractLayout<? extends Metadata, ? extends GLDrawable> zoomedLayout;
    @CheckForNull
    private GLPhoto photo;
    /**
     * The photo's rect when its layout was new: the size and centre that every zoom is computed
     * from.
     */
    private final RectF fittedRect = new RectF();
    /**
     * Factor on the fitted size, kept between 1 and MAX_ZOOM by onPinch.
     */
    private float zoom = 1.0f;
    /**
     * Shift of the photo's centre from the fitted centre, summed from the drag deltas; apply
     * clamps it.
     */
    private float offsetX;
    private float offsetY;

    public ZoomViewController(@NonNull final StateManager stateManager) {
        super(stateManager);
    }

    @Override
    public void onPinch(final float xA, final float yA, final float xB, final float yB, final float scale) {
        if (photo()) {
            // The scale multiplies the current zoom and the product is clamped: zoom 2 with scale
            // 3 gives 4, and zoom 1 with scale 0.5 stays 1.
            zoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * scale));
            apply();
        }
    }

    @Override
    public void onEndPinch(final float xA, final float yA, final float xB, final float yB) {
        // Uses the zoom left by the last pinch, so a pinch that clamped down to 1 leaves the zoom
        // view.
        if (zoom <= 1.0f) {
            stateManager.navigateBackward();
        }
    }

    @Override
    public void onRelativeMove(final float dx, final float dy) {
        if (photo()) {
            offsetX += dx;
            offsetY += dy;
            apply();
        }
    }

    @Override
    public void onFling(final float velocityX, final float velocityY) {
    }

    @Override
    public void onTap(final float x, final float y) {
        stateManager.setSuperFullScreenMode(!stateManager.isInSuperFullScreenMode(), true);
    }

    @Override
    public void onDoubleTap(final float x, final float y) {
        stateManager.navigateBackward();
    }

    /**
     * Finds the photo in focus; the zoom starts over when the layout was made anew.
     *
     * @return whether there is one.
     */
    private boolean photo() {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> layout = stateManager.getLayout();
        // Compared by reference, so any layout installed by a new StateManager load resets the
        // zoom and offset.
        if (layout != zoomedLayout) {
            zoomedLayout = layout;
            photo = null;
            zoom = 1.0f;
            offsetX = 0;
            offsetY = 0;
            final HitTestResult<? extends GLDrawable> focused = layout == null ? null : layout.getFocusedDrawable();
            if (focused != null && focused.drawable instanceof GLPhoto) {
                photo = (GLPhoto) focused.drawable;
                // Read before this class ever calls setRect on the photo, so it is the layout's
                // own placement of it.
                fittedRect.set(photo.getRect());
                photo.setScaleMode(GLPhoto.ScaleMode.ZOOM);
            }
        }
        return photo != null;
    }

    /**
     * Sizes the photo for the zoom around its fitted centre, moved by the offset, kept so that
     * it covers the view where it is larger than it.
     */
    private void apply() {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> layout = zoomedLayout;
        if (photo == null || layout == null) {
            return;
        }
        final float width = fittedRect.width() * zoom;
        final float height = fittedRect.height() * zoom;
        final RectF view = new RectF(layout.getViewArea());
        view.offset(-layout.getTranslation().x, -layout.getTranslation().y);
        // Half the overflow on each axis bounds the offset. For example, a 400x300 fitted photo at
        // zoom 2 is 800x600; in a 480x800 view maxX is 160 and maxY is 0, so the photo moves only
        // sideways.
        final float maxX = Math.max(0, (width - view.width()) / 2);
        final float maxY = Math.max(0, (height - view.height()) / 2);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        // The new rect is centred on the fitted centre, shifted by the clamped offset.
        final float left = fittedRect.centerX() - width / 2 + offsetX;
        final float top = fittedRect.centerY() - height / 2 + offsetY;
        photo.setRect(new RectF(left, top, left + width, top + height));
        stateManager.requestRender();
    }
}
