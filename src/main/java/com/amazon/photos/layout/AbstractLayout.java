/*
 * Holds the drawables made for a list of items, the bounds they were placed in and a scroll
 * translation, and maps between screen and layout coordinates. build runs the subclass steps in
 * order: sizes, one drawable per item, placement, then background decorations. Scrolling goes
 * through setTranslation, which clamps to the placed bounds; hitTest and getFocusedDrawable undo
 * the translation to find drawables; focus scrolls an item to a given spot and remembers it.
 */
package com.amazon.photos.layout;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.gl.GLImageResource;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Places a drawable for each album or photo of a list in the view, and scrolls them. The items
 * are laid out in the client area, the view less the chrome at its top; the translation moves
 * them on screen, kept so that the layout never scrolls past its ends.
 *
 * @param <M> the kind of item
 * @param <D> the kind of drawable
 */
@ParametersAreNonnullByDefault
public abstract class AbstractLayout<M extends Metadata, D extends GLDrawable> {

    /**
     * Where an item is brought to in the view: the value is the share of the view's extent
     * before the item's centre.
     */
    public enum ViewPosition {
        /**
         * A value of 0.5 brings an item's centre to the middle of the view's width and height when
         * passed to focus.
         */
        CENTER(0.5f);

        private final float value;

        ViewPosition(final float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    @NonNull
    protected final List<M> metadataList;
    /** The area the items are laid out in. */
    @NonNull
    protected final RectF clientArea;
    protected final int clientAreaTopOffset;
    @NonNull
    protected final DisplayMetrics.Orientation orientation;

    @NonNull
    private final RectF viewArea;
    @NonNull
    private final List<D> drawables = new ArrayList<>();
    @NonNull
    private List<GLDrawable> resources = Collections.emptyList();
    @NonNull
    private final RectF layoutBounds = new RectF();
    @NonNull
    private final PointF translation = new PointF();
    /**
     * -1 means nothing was focused yet, so getFocusedDrawable picks the drawable nearest the
     * view's centre instead.
     */
    private int focusedIndex = -1;

    /**
     * @param viewArea the view's area
     * @param clientAreaTopOffset the height of the chrome at the top of the view
     */
    protected AbstractLayout(final List<M> metadataList, final RectF viewArea, final int clientAreaTopOffset,
            final DisplayMetrics.Orientation orientation) {
        this.metadataList = metadataList;
        // The view area is copied, so later changes to the caller's rectangle leave this layout
        // alone.
        this.viewArea = new RectF(viewArea);
        // The client area is the view area with its top pushed down by the offset: a view from 0
        // to 1280 high with an offset of 80 gives a client area from 80 to 1280.
        this.clientArea = new RectF(viewArea.left, viewArea.top + clientAreaTopOffset, viewArea.right, viewArea.bottom);
        this.clientAreaTopOffset = clientAreaTopOffset;
        this.orientation = orientation;
    }

    /**
     * Makes the drawables and places them; run once, after construction.
     */
    final void build() {
        // initialize runs before any drawable is made, and decorations are made only after
        // updateLayout has placed every drawable and the bounds used for clamping are stored.
        initialize();
        for (final M metadata : metadataList) {
            drawables.add(createDrawable(metadata));
        }
        layoutBounds.set(updateLayout(drawables));
        resources = createResources(drawables);
    }

    /** Works out the sizes the layout needs from the client area. */
    protected abstract void initialize();

    @NonNull
    protected abstract D createDrawable(M metadata);

    /**
     * Places the drawables.
     *
     * @return the bounds of what was placed.
     */
    @NonNull
    protected abstract RectF updateLayout(List<D> drawables);

    /** How many drawables a screen holds. */
    public abstract int getDrawablesPerPage();

    public abstract boolean scrollsVertically();

    public abstract boolean scrollsHorizontally();

    /**
     * Makes the decorations drawn behind the drawables; none by default.
     */
    @NonNull
    protected List<GLDrawable> createResources(final List<D> drawables) {
        return Collections.emptyList();
    }

    /** Whether the view may hide its chrome while showing this layout. */
    protected boolean supportsFullScreenMode() {
        return true;
    }

    public boolean isFullScreenModeSupported() {
        return supportsFullScreenMode();
    }

    /**
     * @return the image drawn behind everything, or null for the plain background colour.
     */
    @CheckForNull
    public GLImageResource getBackgroundImage() {
        return null;
    }

    @NonNull
    public List<D> getDrawables() {
        return drawables;
    }

    @NonNull
    public List<GLDrawable> getResources() {
        return resources;
    }

    /**
     * @return the view's area, in screen coordinates.
     */
    @NonNull
    public RectF getViewArea() {
        return viewArea;
    }

    @NonNull
    public PointF getTranslation() {
        // A copy is returned, so callers cannot shift the layout without going through the clamp.
        return new PointF(translation.x, translation.y);
    }

    /**
     * Moves the layout to the translation, kept within its ends.
     */
    public void setTranslation(final float x, final float y) {
        // The lowest x lets the layout's right edge meet the view's right edge and the highest is
        // 0: a view right of 800 and a layout right of 2000 allow x from -1200 to 0, and a layout
        // that fits gives 0 to 0. An axis that does not scroll is always 0.
        translation.x = scrollsHorizontally() ? clamp(x, Math.min(0, viewArea.right - layoutBounds.right), 0) : 0;
        translation.y = scrollsVertically() ? clamp(y, Math.min(0, viewArea.bottom - layoutBounds.bottom), 0) : 0;
    }

    /**
     * Scrolls the layout by the distance, within its ends.
     *
     * @return whether it moved.
     */
    public boolean scrollBy(final float dx, final float dy) {
        final float x = translation.x;
        final float y = translation.y;
        setTranslation(x + dx, y + dy);
        // Compares against the values before the move, so a scroll pressed against an end is
        // clamped back and reports false.
        return x != translation.x || y != translation.y;
    }

    private static float clamp(final float value, final float min, final float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * @return the drawable at the point of the screen, or null.
     */
    @CheckForNull
    public HitTestResult<D> hitTest(final float x, final float y) {
        // Screen points become layout points by removing the translation; with x translated by
        // -300, a touch at 100 tests 400.
        final float layoutX = x - translation.x;
        final float layoutY = y - translation.y;
        for (int i = 0; i < drawables.size(); i++) {
            // Drawables are tried in list order and the first whose rectangle holds the point
            // wins.
            if (drawables.get(i).getRect().contains(layoutX, layoutY)) {
                return new HitTestResult<>(i, drawables.get(i));
            }
        }
        return null;
    }

    /**
     * @return the index of the item with the id, or -1.
     */
    public int indexOf(@CheckForNull final ObjectID id) {
        // A null id ends the loop at once, giving -1.
        for (int i = 0; id != null && i < metadataList.size(); i++) {
            if (id.equals(metadataList.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the drawable at the index in focus, and scrolls so that its centre is at the position
     * (a share of the view's extent) in the view.
     */
    public void focus(final int index, final float position) {
        // An index outside the drawables is ignored, leaving the focus and translation unchanged.
        if (index < 0 || index >= drawables.size()) {
            return;
        }
        focusedIndex = index;
        final RectF rect = drawables.get(index).getRect();
        // The translation puts the item's centre at the share of the view: a view 0 to 800 wide,
        // position 0.5 and a centre at 1500 give 400 - 1500 = -1100, which setTranslation then
        // clamps.
        setTranslation(viewArea.left + viewArea.width() * position - rect.centerX(),
                viewArea.top + viewArea.height() * position - rect.centerY());
    }

    /**
     * @return the drawable in focus: the one focused last, or else the one nearest the centre of
     *         the view; null when the layout is empty.
     */
    @CheckForNull
    public HitTestResult<D> getFocusedDrawable() {
        if (drawables.isEmpty()) {
            return null;
        }
        if (focusedIndex >= 0 && focusedIndex < drawables.size()) {
            return new HitTestResult<>(focusedIndex, drawables.get(focusedIndex));
        }
        // The view's centre is taken into layout coordinates so it can be compared with drawable
        // rectangles.
        final float centerX = viewArea.centerX() - translation.x;
        final float centerY = viewArea.centerY() - translation.y;
        int nearest = 0;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < drawables.size(); i++) {
            final RectF rect = drawables.get(i).getRect();
            // Distance is the sum of the horizontal and vertical gaps; with the strict comparison,
            // ties keep the earlier drawable.
            final float distance = Math.abs(rect.centerX() - centerX) + Math.abs(rect.centerY() - centerY);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return new HitTestResult<>(nearest, drawables.get(nearest));
    }
}
