/*
 * Holds one snapshot of what the photo display shows: the view mode, the album, the focused item
 * with its offset, the state mode, the page index and the page translation, plus an optional hit
 * test result. All fields can be changed through setters. The copy constructor carries over every
 * field except the hit test result, which stays null in the copy. The page translation is copied
 * on both get and set, so callers never hold the stored point. equals and hashCode compare the
 * album, focus, hit test result, page index, translation, state mode and view mode, but not the
 * focused offset.
 */
package com.amazon.photos.display.state;

import android.graphics.PointF;

import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.utils.ObjectUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ViewState {
    private static final String TAG = "ViewState";

    public enum StateMode {
        PICKER,
        EMAIL,
        DELETE,
        NONE,
    }

    @NonNull
    private ViewMode viewMode;
    @NonNull
    private ObjectID albumId;
    @CheckForNull
    private ObjectID focusedId;
    @NonNull
    private StateMode stateMode;
    private int pageIndex;
    @NonNull
    private PointF pageTranslation;
    /**
     * Holds -1 until setFocusedId supplies an offset. It is only ever set together with the
     * focused id, and equals, hashCode and toString all ignore it.
     */
    private float focusedInnerRectOffsetPosition = -1.f;
    @CheckForNull
    private HitTestResult<GLDrawable> hitTestResult;

    /**
     * Every public constructor except the copy constructor goes through here. The page starts at
     * index 0 with a zero translation, while the focus and the hit test result start null.
     */
    private ViewState(@NonNull final ViewMode viewMode, @NonNull final StateMode stateMode, @NonNull ObjectID albumId) {
        this.viewMode = viewMode;
        this.stateMode = stateMode;
        this.albumId = albumId;
        this.pageIndex = 0;
        this.pageTranslation = new PointF(0, 0);
    }

    public ViewState(@NonNull final ViewState source) {
        this.viewMode = source.viewMode;
        this.albumId = source.albumId;
        this.focusedId = source.focusedId;
        this.stateMode = source.stateMode;
        this.pageIndex = source.pageIndex;
        // Shares the source's PointF instance. No method here mutates the stored point:
        // setPageTranslation replaces the reference and getPageTranslation returns a copy, so the
        // two states cannot affect each other through it.
        this.pageTranslation = source.pageTranslation;
        this.focusedInnerRectOffsetPosition = source.focusedInnerRectOffsetPosition;
    }

    public ViewState() {
        this(ViewMode.ALBUM_COVER_VIEW, StateMode.NONE, ObjectID.getRoot());
    }

    /**
    * Constructor hitTestResult is not set
    */
    public ViewState(@NonNull final ViewMode viewMode, @NonNull ObjectID albumId) {
        this(viewMode, StateMode.NONE, albumId);
    }

    public void setHitTestResult(final HitTestResult<GLDrawable> hitTestResult) {
        this.hitTestResult = hitTestResult;
    }
    @CheckForNull
    public HitTestResult<GLDrawable> getHitTestResult() {
        return this.hitTestResult;
    }

    @NonNull
    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(@NonNull ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    @NonNull
    public ObjectID getAlbumId() {
        return albumId;
    }

    public void setAlbumId(ObjectID albumId) {
        this.albumId = albumId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @NonNull
    public PointF getPageTranslation() {
        // Returns a fresh copy, so moving the returned point does not change the stored
        // translation.
        return new PointF(pageTranslation.x, pageTranslation.y);
    }

    public void setPageTranslation(@NonNull PointF pageTranslation) {
        this.pageTranslation = new PointF(pageTranslation.x, pageTranslation.y);
    }

    @CheckForNull
    public ObjectID getFocusedId() {
        return this.focusedId;
    }

    public float getFocusedInnerRectOffsetPosition() {
        return focusedInnerRectOffsetPosition;
    }

    /**
     * The id and the offset are set as a pair, so the offset always belongs to the current focus.
     * Passing a null id clears the focus, but the given offset is still stored.
     */
    public void setFocusedId(@CheckForNull ObjectID focusedId, float focusedInnerRectOffsetPosition) {
        this.focusedId = focusedId;
        this.focusedInnerRectOffsetPosition = focusedInnerRectOffsetPosition;
    }

    @NonNull
    public StateMode getStateMode() {
        return stateMode;
    }

    public void setStateMode(@NonNull StateMode stateMode) {
        this.stateMode = stateMode;
    }

    /**
     * Only EMAIL and DELETE count as selection. PICKER and NONE do not.
     */
    public boolean isInSelectionMode() {
        return this.stateMode == StateMode.EMAIL || this.stateMode == StateMode.DELETE;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the page index, translation, focused offset and hit test result.
        return "State [viewMode=" + viewMode + ", albumId=" + albumId + ", focusedId=" + focusedId + ", stateMode=" + stateMode + "]";
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields that equals compares with the usual multiplier of 31,
        // starting from 1. A null focus or a null hit test result contributes 0, and the order of
        // the fold affects the result.
        final int prime = 31;
        int result = 1;
        result = prime * result + albumId.hashCode();
        result = prime * result + (focusedId == null ? 0 : focusedId.hashCode());
        result = prime * result + (hitTestResult != null ? hitTestResult.hashCode() : 0);
        result = prime * result + pageIndex;
        result = prime * result + pageTranslation.hashCode();
        result = prime * result + stateMode.hashCode();
        result = prime * result + viewMode.hashCode();
        return result;
    }

    @Override
    public boolean equals(@CheckForNull Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The focused offset is not compared, so two states that differ only in it are equal.
        ViewState other = (ViewState) obj;
        if (!albumId.equals(other.albumId)) {
            return false;
        } else if (!ObjectUtils.equalsNullCheck(focusedId, other.focusedId)) {
            return false;
        } else if (!ObjectUtils.equalsNullCheck(hitTestResult, other.hitTestResult)) {
            return false;
        } else if (pageIndex != other.pageIndex) {
            return false;
        } else if (!pageTranslation.equals(other.pageTranslation.x, other.pageTranslation.y)) {
            return false;
        } else if (stateMode != other.stateMode) {
            return false;
        } else if (viewMode != other.viewMode) {
            return false;
        }
        return true;
    }

}
