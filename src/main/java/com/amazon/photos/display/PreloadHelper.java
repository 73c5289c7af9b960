/*
 * Each frame, grows the viewport by one viewport length along each axis the layout scrolls.
 * Drawables inside that band but outside the view are asked to prepare their GL resources. Nothing
 * happens until a state manager is set, and frames are skipped while that manager reports
 * navigation.
 */
package com.amazon.photos.display;

import android.graphics.RectF;

import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.layout.AbstractLayout;
import com.amazon.photos.model.Metadata;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads ahead the drawables just off screen, a screen's extent beyond each edge the layout
 * scrolls along, so they show at once when scrolled to. It waits while the view is navigating.
 */
public class PreloadHelper {

    @CheckForNull
    private StateManager stateManager;

    public void setStateManager(@NonNull final StateManager stateManager) {
        this.stateManager = stateManager;
    }

    /**
     * Runs on the GL thread, once a frame.
     *
     * @param viewport the visible area, in layout coordinates
     */
    public void preload(@NonNull final GL10 gl, @NonNull final RectF viewport,
            @NonNull final AbstractLayout<? extends Metadata, ? extends GLDrawable> layout,
            @NonNull final List<? extends GLDrawable> drawables) {
        if (stateManager == null || stateManager.isNavigationActive()) {
            return;
        }
        // A copy, because inset changes the rect in place and the original viewport is still
        // needed in the loop below.
        final RectF area = new RectF(viewport);
        if (layout.scrollsVertically()) {
            // A negative inset grows the rect: a viewport of 0,0 to 800,1280 becomes 0,-1280 to
            // 800,2560, one screen above and one below. A layout that scrolls both ways grows on
            // both axes.
            area.inset(0, -viewport.height());
        }
        if (layout.scrollsHorizontally()) {
            area.inset(-viewport.width(), 0);
        }
        for (int i = 0, size = drawables.size(); i < size; i++) {
            final GLDrawable drawable = drawables.get(i);
            final RectF rect = drawable.getRect();
            // Drawables already on screen are skipped, as are those beyond the band.
            if (RectF.intersects(rect, area) && !RectF.intersects(rect, viewport)) {
                drawable.preDraw(gl);
            }
        }
    }
}
