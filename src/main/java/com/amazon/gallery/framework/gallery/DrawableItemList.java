/*
 * Holds the drawables for the items in a media collection and publishes them to the renderer and
 * other listeners. Subclasses fill drawablesBuffer, keyed by layout index, using
 * createMediaItemDrawable. discardItem and discardAll remove entries and set isDirty. commit then
 * copies the buffer, in ascending index order, into committedItems, runs each OnCommitCallback and
 * requests a render. Transforms, visibility and the translation and shrink calls are passed to the
 * shared scene graph; after deactivate, the shrink and setTranslation calls are ignored.
 */
package com.amazon.gallery.framework.gallery;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.gfx.SceneGraph;
import com.amazon.gallery.foundation.gfx.drawable.AbstractCompositeDrawable;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutItemList;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.gfx.PooledSceneGraph;
import com.amazon.gallery.framework.gallery.utils.IndexConverter;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of items are drawable and layouts.
 */
public abstract class DrawableItemList implements DrawableList, LayoutItemList, IndexConverter {
    public static final String TAG = DrawableItemList.class.getName();

    /**
     * The last published snapshot, as parallel lists: the first holds layout indices and the
     * second holds the drawables at those indices. It is replaced as one volatile Pair, so a
     * reader always gets both lists from the same commit.
     */
    protected volatile Pair<List<Integer>, List> committedItems =
        new Pair<List<Integer>, List>(Collections.emptyList(), Collections.emptyList());
    protected volatile List<? extends AbstractDrawable> drawables = Collections.emptyList();
    /**
     * Starts true so the first commit publishes, even if the buffer is empty; each discard sets it
     * again.
     */
    protected volatile boolean isDirty = true;
    protected boolean isActive = true;
    /**
     * A sorted concurrent map: commit walks it in ascending index order while other threads may
     * add or remove entries.
     */
    protected final NavigableMap<Integer, AbstractCompositeDrawable> drawablesBuffer =
        new ConcurrentSkipListMap<Integer, AbstractCompositeDrawable>();

    /**
     * Copy-on-write, so a callback can add or remove callbacks while commit is iterating, without
     * a ConcurrentModificationException.
     */
    private final List<OnCommitCallback> onCommitCallbacks = new CopyOnWriteArrayList<OnCommitCallback>();

    protected final MediaItemCollection collection;
    protected SceneGraph sceneGraph;

    protected int lowestRenderedIndex = 0;
    protected int highestRenderedIndex = 0;

    MultiSelectDrawableManager multiSelectManager;

    private boolean isShadowEnabled;

    protected LayoutType layoutType;
    protected OverlayFactory overlayFactory;
    protected MediaItemDrawableFactory mediaItemDrawableFactory;

    /**
     * Collection and layout indices are the same here. Subclasses that insert extra layout entries
     * can override these three conversions.
     */
    public int collectionToLayoutIndex(int i) {
        return i;
    }

    @Override
    public int layoutToCollectionIndex(int i) {
        return i;
    }

    public int getNearestCollectionIndex(int index) {
        return index;
    }

    protected DrawableItemList(MediaItemCollection collection) {
        this.collection = collection;
        this.sceneGraph = new PooledSceneGraph();
    }

    public final void deactivate() {
        isActive = false;
    }

    public final void shrink(float shrinkFactor, float destinationShrink, float toShrink) {
        if (isActive) {
            sceneGraph.shrink(shrinkFactor, destinationShrink, toShrink);
        }
    }

    public final void setClientRect(RectF clientRect) {
        this.sceneGraph.setClientRect(clientRect);
    }

    /**
     * Each buffered drawable is taken out of the scene graph, destroyed and, if it is a media item
     * drawable, unlinked from multi-select. The cleared buffer is marked dirty, so the next commit
     * publishes empty lists.
     */
    public synchronized void discardAll() {
        for (AbstractCompositeDrawable drawable : drawablesBuffer.values()) {
            sceneGraph.removeItem(drawable);
            drawable.onDestroy();
            if (drawable instanceof MediaItemDrawable) {
                multiSelectManager.unlinkDrawable((MediaItemDrawable) drawable);
            }
        }
        isDirty = true;
        drawablesBuffer.clear();
    }

    public final void setMediaItemDrawableFactory(MediaItemDrawableFactory mediaItemDrawableFactory) {
        this.mediaItemDrawableFactory = mediaItemDrawableFactory;
    }

    public final void setOverlayFactory(OverlayFactory overlayFactory) {
        this.overlayFactory = overlayFactory;
    }

    public final void invalidateOverlayDrawable(AbstractCompositeDrawable drawable) {
        drawable.invalidateOverlayDrawable();
        sceneGraph.recalculateVisibility(drawable);
    }

    @Override
    public final void recalculateVisibility(AbstractDrawable drawable) {
        sceneGraph.recalculateVisibility(drawable);
    }

    public final void addOnCommitCallback(OnCommitCallback onCommitCallback) {
        onCommitCallbacks.add(onCommitCallback);
    }

    public final void removeOnCommitCallback(OnCommitCallback onCommitCallback) {
        onCommitCallbacks.remove(onCommitCallback);
    }

    public final void setShadowsEnabled() {
        this.isShadowEnabled = true;
    }

    /**
     * Returns null when the collection has no items; otherwise collectionIndex must be in range
     * for the item list. The factory and multiSelectManager must have been set through their
     * setters first. Overlay and layout type are applied before the optional shadow and before
     * linking to multi-select.
     */
    public MediaItemDrawable createMediaItemDrawable(int collectionIndex) {
        if (collection.getMediaItems().isEmpty()) {
            return null;
        }

        MediaItem mediaItem = collection.getMediaItems().get(collectionIndex);
        MediaItemDrawable md = mediaItemDrawableFactory.createMediaItemDrawable(mediaItem);
        md.setOverlayFactory(overlayFactory, layoutType);

        if (isShadowEnabled) {
            md.enableShadow();
        }

        multiSelectManager.linkDrawable(md);
        return md;
    }

    public final void setMultiSelectManager(MultiSelectDrawableManager multiSelectManager) {
        this.multiSelectManager = multiSelectManager;
    }

    @Override
    public final void setTranslation(float x, float y) {
        if (isActive) {
            sceneGraph.setTranslation(x, y);
        }
    }

    @Override
    public final void getTranslation(PointF coords) {
        sceneGraph.getTranslation(coords);
    }

    @Override
    public final PointF viewCoordToLayoutCoord(float realX, float realY) {
        return sceneGraph.viewCoordToLayoutCoord(realX, realY);
    }

    @Override
    public final void viewShiftToLayoutShift(PointF pos) {
        sceneGraph.viewShiftToLayoutShift(pos);
    }

    @Override
    public final void viewRectToLayoutRect(RectF viewScreenRect, RectF layoutScreenRect) {
       sceneGraph.viewRectToLayoutRect(viewScreenRect, layoutScreenRect);
    }

    @Override
    public final void getTransform(float[] transformBuff) {
        sceneGraph.getTransform(transformBuff);
    }

    /**
     * If the index has no drawable, nothing happens and isDirty is left unchanged.
     */
    @Override
    public synchronized void discardItem(int index) {
        AbstractCompositeDrawable drawable = drawablesBuffer.remove(index);
        if (drawable != null) {
            sceneGraph.removeItem(drawable);
            isDirty = true;
            drawable.onDestroy();
            if (drawable instanceof MediaItemDrawable) {
                multiSelectManager.unlinkDrawable((MediaItemDrawable) drawable);
            }
        }
    }

    @Override
    public void commit() {
        if (!isDirty) {
            return;
        }

        // The flag is cleared before the buffer is copied. A discard that runs during the copy
        // sets it again, so the next commit picks that change up.
        isDirty = false;

        // drawablesBuffer may be updated by other thread while we are here
        sceneGraph.commit();
        // The size is only a capacity hint. Iteration over the skip-list map is weakly consistent,
        // so the entry count may differ from it if the buffer changes mid-loop.
        int size = drawablesBuffer.size();
        List<AbstractDrawable> newDrawables = new ArrayList<AbstractDrawable>(size);
        List<Integer> newIndices = new ArrayList<Integer>(size);
        for (Map.Entry<Integer, AbstractCompositeDrawable> entry : drawablesBuffer.entrySet()) {
            newIndices.add(entry.getKey());
            newDrawables.add(entry.getValue());
        }
        drawables = newDrawables;
        committedItems = new Pair<List<Integer>, List>(newIndices, newDrawables);

        for(OnCommitCallback callback : onCommitCallbacks) {
            callback.onCommit(newDrawables);
        }

        RenderDecision.needsRender();
    }

    @Override
    public final void setLayoutType(LayoutType type) {
        this.layoutType = type;
    }

    @Override
    public final Pair<List<Integer>, List<LayoutItem>> getCommittedItems() {
        // An unchecked raw cast: the stored drawables list is handed out as a list of LayoutItem.
        return (Pair) committedItems;
    }

    @Override
    public List<? extends AbstractDrawable> getDrawables() {
        return sceneGraph.getDrawables();
    }

    @Override
    public final int getIndex(AbstractDrawable drawable) {
        return sceneGraph.getIndex(drawable);
    }

    public interface OnCommitCallback {
        void onCommit(List<AbstractDrawable> drawables);
    }
}
