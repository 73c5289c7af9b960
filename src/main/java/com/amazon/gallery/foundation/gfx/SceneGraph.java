package com.amazon.gallery.foundation.gfx;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

import java.util.List;

/**
 * Holds drawables and the transform between scene (layout) coordinates and view coordinates. Added
 * or removed items reach getDrawables only after commit.
 */
public interface SceneGraph {
    /**
     * Helper method used to update the given drawable to the proper visibility state.
     * This method should not directly modify the drawable list - that
     * will be done later, after the draw lock is acquired.
     */
    void recalculateVisibility(AbstractDrawable drawable);

    void addItem(int index, AbstractDrawable drawable);

    boolean removeItem(AbstractDrawable drawable);

    void setTranslation(float x, float y);

    void getTranslation(PointF translation);

    void setClientRect(RectF r);

    void viewRectToLayoutRect(RectF rectView, RectF rectLayout);

    void shrink(float shrinkHeight, float originalLayoutVirtualHeight, float virtualHeight);

    /**
     * Convert a point in the view layout back to the scene layout.
     * @param x The x-coordinate relative to the top-left corner of the view.
     * @param y The y-coordinate relative to the top-left corner of the view.
     */
    PointF viewCoordToLayoutCoord(float x, float y);

    /**
     * Convert a point in the view layout offset to the scene layout offset.
     * @param shift The x- and y-coordinates relative to the origin.
     */
    void viewShiftToLayoutShift(PointF shift);

    /** Returns the committed drawables. */
    List<? extends AbstractDrawable> getDrawables();

    /**
     * Takes a snapshot of the current items, which getDrawables returns until the next commit.
     */
    void commit();
    int getIndex(AbstractDrawable abstractDrawable);

    /** Copies the transformation matrix into the given array. */
    void getTransform(float[] matrix);
}
