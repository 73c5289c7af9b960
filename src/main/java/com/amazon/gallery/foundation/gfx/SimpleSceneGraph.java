/*
 * Keeps a set of drawables with their list indices, plus a scale-and-translate transform that maps
 * scene coordinates to view coordinates with y flipped. Each transform change rebuilds the matrix
 * and derives the visible scene rectangle from it and the client rect. It then hands a visibility
 * pass over all drawables to a shared one-thread executor and asks for a redraw. Added and removed
 * drawables reach the drawing side only after commit copies the current set into a new list. The
 * coordinate conversion methods read the same scale, translation and offset.
 */
package com.amazon.gallery.foundation.gfx;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleSceneGraph implements SceneGraph, DrawableList {

    /**
     * Shared by all instances: one worker and a one-slot queue, with extra submissions discarded,
     * so while one pass runs at most one more waits, and that one reads the viewport as it stands
     * when it starts.
     */
    private static final Executor sceneGraphUpdater = new ThreadPoolExecutor(
            1, 1, 1, TimeUnit.MINUTES,
            new ArrayBlockingQueue<Runnable>(1),
            new ThreadPoolExecutor.DiscardPolicy());

    /**
     * A map of all the drawables to their index.
     */
    private Map<AbstractDrawable, Integer> drawables;

    private List<AbstractDrawable> committedDrawables;

    private final static AbstractDrawable[] EMPTY_DRAWABLE_ARRAY = {};

    /**
     * The 4x4 transformation matrix's values, mapping scene coordinates to view coordinates.
     * Its inverse maps view coordinates back to scene coordinates.
     */
    protected float[] matrix;

    private final PointF translation = new PointF();

    private final PointF scale = new PointF();

    private final PointF translationOffset = new PointF();

    /**
     * Visible region in scene coordinates, recomputed only inside updateTransformation;
     * setClientRect alone leaves it unchanged.
     */
    private final RectF viewPort = new RectF();

    private final RectF clientRect = new RectF();

    public SimpleSceneGraph() {
        super();
        init();
    }
    
    /**
     * Also runs from the constructor; the client rect is still empty then, so the first viewport
     * has zero size until a later transform update.
     */
    public void init() {
        drawables = new ConcurrentHashMap<AbstractDrawable, Integer>();
        committedDrawables = new ArrayList<AbstractDrawable>();
        scale.set(1, 1);
        matrix = getNewMatrix();
        updateTransformation();
    }

    @Override
    public final void addItem(int index, AbstractDrawable drawable) {
        // Adding a drawable that is already present replaces its stored index; its visibility is
        // computed at once against the current viewport.
        drawables.put(drawable, index);
        recalculateVisibility(drawable);
    }

    @Override
    public final boolean removeItem(AbstractDrawable drawable) {
        return drawables.remove(drawable) != null;
    }

    @Override
    public final void commit() {
        // Snapshot in the map's iteration order, not index order; the list is fixed-size, and
        // later adds or removes stay unseen until the next commit.
        committedDrawables = Arrays.asList(drawables.keySet().toArray(EMPTY_DRAWABLE_ARRAY));
    }

    /** returns the drawables from the last commit */
    @Override
    public final List<? extends AbstractDrawable> getDrawables() {
        return committedDrawables;
    }

    @Override
    public final void getTransform(float[] matrix) {
        // The destination needs at least 16 elements.
        System.arraycopy(this.matrix, 0, matrix, 0,
                this.matrix.length);
    }

    @Override
    public final void recalculateVisibility(AbstractDrawable drawable) {
        drawable.calcScreenVisibility(viewPort);
    }

    @Override
    public final void setTranslation(float translationX, float translationY) {
        translation.set(translationX, translationY);
        updateTransformation();
    }

    @Override
    public final void getTranslation(PointF translation) {
        translation.set(this.translation);
    }

    @Override
    public final void setClientRect(RectF r) {
        clientRect.set(r);
    }

    public float[] getNewMatrix() {
        return new float[16];
    }

    public void updateTransformation() {
        float[] newMat = getNewMatrix();
        Matrix.setIdentityM(newMat, 0);
        // Flip y scaling
        Matrix.scaleM(newMat, 0, scale.x, -scale.y, 1.0f);
        // translateM multiplies on the right, so m[12] = scale.x * tx and m[13] = -scale.y * ty,
        // where tx and ty include the offset.
        Matrix.translateM(newMat, 0, translation.x + translationOffset.x, translation.y
                + translationOffset.y, 0);
        matrix = newMat;
        // calculate viewport
        final float sx = matrix[0];
        final float sy = -matrix[5];
        // Calculate left and top
        final float left = -matrix[12] / sx;
        final float top = matrix[13] / sy;
        viewPort.set(left, top, left + clientRect.width() / sx, top + clientRect.height() / sy);

        sceneGraphUpdater.execute(visibilityRunnable);

        RenderDecision.needsRender();
    }

    private final Runnable visibilityRunnable = new Runnable() {

        @Override
        public void run() {
            for (final AbstractDrawable drawable : drawables.keySet()) {
                drawable.calcScreenVisibility(viewPort);
            }
        }
    };

    @Override
    public final PointF viewCoordToLayoutCoord(float x, float y) {
        float[] invertedMatrix = new float[16];
        // The inverse is rebuilt on every call.
        Matrix.invertM(invertedMatrix, 0, matrix, 0);

        // y is negated to match the flipped y scale; with the example transform above, view point
        // (10, 50) maps to scene point (10, 250).
        float[] viewCoord = new float[] {x, -y, 0, 1};
        float[] sceneCoord = new float[4];
        Matrix.multiplyMV(sceneCoord, 0, invertedMatrix, 0, viewCoord, 0);
        return new PointF(sceneCoord[0], sceneCoord[1]);
    }

    @Override
    public final void viewShiftToLayoutShift(PointF shift) {
        // Shifts are relative, so only the scale is undone and translation plays no part.
        shift.x = shift.x / scale.x;
        shift.y = shift.y / scale.y;
    }

    /**
     * Converts a RectF from the view matrix to the layout matrix.
     *
     * @param rectView
     * @param rectLayout the destination for the layout. This should be a non-null RectF for speed's sake
     */
    @Override
    public final void viewRectToLayoutRect(RectF rectView, RectF rectLayout) {
        // Only the size is scaled; left and top are copied unchanged, and the offset is subtracted
        // from right and bottom.
        float width = rectView.width() * (1 / scale.x);
        float height = rectView.height() * (1 / scale.y);

        rectLayout.left = rectView.left;
        rectLayout.top = rectView.top;
        rectLayout.right = rectLayout.left + width - translationOffset.x;
        rectLayout.bottom = rectLayout.top + height - translationOffset.y;
    }

    @Override
    public final void shrink(float shrinkHeight, float originalLayoutVirtualHeight,
            float layoutVirtualHeight) {
        // The two heights become the x and y scale factors as passed, and the shrink height
        // becomes the y offset; the rebuild then moves the viewport and schedules visibility.
        translationOffset.set(0, shrinkHeight);
        scale.set(originalLayoutVirtualHeight, layoutVirtualHeight);
        updateTransformation();
    }

    @Override
    public final int getIndex(AbstractDrawable abstractDrawable) {
        Integer index = drawables.get(abstractDrawable);
        // -1 when the drawable is not in the map.
        return index == null ? -1 : index.intValue();
    }
}
