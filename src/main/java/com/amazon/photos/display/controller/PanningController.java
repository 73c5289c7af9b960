/*
 * Album grid gestures: keeps the default drag and fling scrolling and adds tap and long-tap
 * handling based on the state manager's hit test. A long tap highlights the item and remembers it,
 * and onContextMenuDismiss clears that highlight, so the two calls pair up.
 */
package com.amazon.photos.display.controller;

import com.amazon.photos.display.configuration.AbstractConfiguration;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The controller of the album grids: a drag or fling scrolls, a tap opens the album or photo
 * tapped, or selects the photo while selecting, and a long tap opens the item's context menu.
 */
public class PanningController extends AbstractController {

    @NonNull
    private final ContextMenu contextMenu;

    /** The item highlighted while its context menu shows. */
    @CheckForNull
    private GLDrawable highlighted;

    public PanningController(@NonNull final StateManager stateManager, @NonNull final ContextMenu contextMenu) {
        super(stateManager);
        this.contextMenu = contextMenu;
    }

    @Override
    public void onTap(final float x, final float y) {
        final HitTestResult<GLDrawable> hit = stateManager.hitTest(x, y);
        // Taps on empty space, or on a drawable without metadata, do nothing.
        if (hit == null || !hit.drawable.hasMetadata()) {
            return;
        }
        // Only photos toggle in selection mode; tapping an album still opens it.
        if (stateManager.isSelectionModeActive() && hit.drawable.getMetadata() instanceof Photo) {
            stateManager.toggleSelected(hit.drawable.getMetadata());
        } else {
            stateManager.navigateForward(hit, false, null);
        }
    }

    @Override
    public void onLongTap(final float x, final float y) {
        final AbstractConfiguration configuration = stateManager.getConfiguration();
        // There is no menu without a configuration, when the configuration disables it, or while
        // selection mode is active.
        if (configuration == null || !configuration.hasContextMenu() || stateManager.isSelectionModeActive()) {
            return;
        }
        final HitTestResult<GLDrawable> hit = stateManager.hitTest(x, y);
        if (hit != null && hit.drawable.hasMetadata()) {
            // Stored before the menu opens, so the dismiss callback can find the drawable to
            // unhighlight.
            highlighted = hit.drawable;
            hit.drawable.setFocusedHighlight(true);
            stateManager.requestRender();
            contextMenu.showMenuFor(hit.drawable.getMetadata(), (int) x, (int) y);
        }
    }

    @Override
    public void onContextMenuDismiss() {
        // Read once into a local and then cleared, so a second dismiss finds nothing and asks for
        // no extra frame.
        final GLDrawable drawable = highlighted;
        if (drawable != null) {
            drawable.setFocusedHighlight(false);
            highlighted = null;
            stateManager.requestRender();
        }
    }
}
