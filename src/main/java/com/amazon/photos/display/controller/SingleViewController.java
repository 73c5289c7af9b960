/*
 * Single-photo gestures. Horizontal drags scroll the strip of photos, and instead of momentum a
 * release picks a photo index for the state manager to settle on. A tap flips the super full
 * screen mode, while a double tap or the start of a pinch navigates forward from the focused
 * photo. Long taps and the zoom act on the focused photo, found through the layout's focused
 * drawable.
 */
package com.amazon.photos.display.controller;

import com.amazon.photos.display.configuration.AbstractConfiguration;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.layout.AbstractLayout;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.model.Metadata;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The controller of the single photo view: a drag moves the photos sideways and on release the
 * view settles on a photo, the next or previous one after a fling; a tap hides or shows the
 * chrome, a double tap or a pinch zooms in, and a long tap opens the photo's context menu.
 */
public class SingleViewController extends AbstractController {

    /** Above this sideways speed, in pixels per second, a release turns the page. */
    private static final float PAGE_FLING_VELOCITY = 500.0f;

    @NonNull
    private final ContextMenu contextMenu;

    public SingleViewController(@NonNull final StateManager stateManager, @NonNull final ContextMenu contextMenu) {
        super(stateManager);
        this.contextMenu = contextMenu;
    }

    @Override
    public void onRelativeMove(final float dx, final float dy) {
        // Vertical movement is dropped, so the photos move only sideways.
        stateManager.scrollBy(dx, 0);
    }

    /**
     * Settles on the photo beside the focused one in the fling's direction, or, after a slow
     * release, on the photo nearest the middle of the view.
     */
    @Override
    public void onFling(final float velocityX, final float velocityY) {
        // This replaces the base fling entirely, so no momentum scroll runs here. Without a layout
        // or a focused photo, the release does nothing.
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> layout = stateManager.getLayout();
        final HitTestResult<? extends GLDrawable> focused = layout == null ? null : layout.getFocusedDrawable();
        if (focused == null) {
            return;
        }
        final int index;
        // A swipe to the left has negative velocity and moves to the next photo: at -800 px/s a
        // focused index of 3 becomes 4, and at +800 px/s it becomes 2.
        if (velocityX < -PAGE_FLING_VELOCITY) {
            index = focused.index + 1;
        } else if (velocityX > PAGE_FLING_VELOCITY) {
            index = focused.index - 1;
        } else {
            final float width = layout.getViewArea().width();
            // On a slow release, the index comes from the translation. With a width of 800 and
            // translation.x of -1900, 1900 / 800 = 2.375 rounds to 2. A zero width keeps the
            // focused index.
            index = width > 0 ? Math.round(-layout.getTranslation().x / width) : focused.index;
        }
        // Clamped into the list: -1 becomes 0, and 5 with five photos becomes 4. An empty list
        // also yields 0, because max is applied last.
        stateManager.setFocusedIndex(Math.max(0, Math.min(layout.getDrawables().size() - 1, index)));
    }

    @Override
    public void onTap(final float x, final float y) {
        // Flips the mode on every tap, passing true as the second argument.
        stateManager.setSuperFullScreenMode(!stateManager.isInSuperFullScreenMode(), true);
    }

    @Override
    public void onDoubleTap(final float x, final float y) {
        zoom();
    }

    @Override
    public void onStartPinch(final float xA, final float yA, final float xB, final float yB) {
        // A pinch only starts the zoom; onPinch and onEndPinch stay empty here.
        zoom();
    }

    private void zoom() {
        final HitTestResult<GLDrawable> focused = focused();
        if (focused != null) {
            // The zoom is a forward navigation from the focused photo, with the same null and
            // false arguments as the grid's tap.
            stateManager.navigateForward(focused, false, null);
        }
    }

    @Override
    public void onLongTap(final float x, final float y) {
        final AbstractConfiguration configuration = stateManager.getConfiguration();
        final HitTestResult<GLDrawable> focused = focused();
        // Unlike the grid, the menu is for the focused photo wherever the long tap lands, and no
        // highlight is set.
        if (configuration != null && configuration.hasContextMenu() && focused != null && focused.drawable.hasMetadata()) {
            contextMenu.showMenuFor(focused.drawable.getMetadata(), (int) x, (int) y);
        }
    }

    /**
     * After the photo was deleted, the view goes back to the album when it showed the last one.
     */
    @Override
    public void onPostDelete(final boolean editMode) {
        // Base handling runs first, so a delete made in edit mode has switched the state mode
        // before any back navigation.
        super.onPostDelete(editMode);
        if (stateManager.getTotalPhotos() <= 1) {
            stateManager.navigateBackward();
        }
    }

    @CheckForNull
    @SuppressWarnings("unchecked")
    private HitTestResult<GLDrawable> focused() {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> layout = stateManager.getLayout();
        // The layout's wildcard drawable type is cast unchecked to GLDrawable, the bound of every
        // layout's drawable type.
        return layout == null ? null : (HitTestResult<GLDrawable>) layout.getFocusedDrawable();
    }
}
