package com.amazon.gallery.framework.gallery.view;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.persist.Reader;
import com.amazon.gallery.foundation.utils.persist.Writer;
import com.amazon.gallery.framework.gallery.DrawableItemList;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This class is responsible for storing and restoring the state of the layout. View changes can be saved
 * and reapplied to the layout, allowing the user to resume where they left off.
 */
final class LayoutState implements Serializable {
    private static final String TAG = ViewManager.class.getName();
    /**
     * Written with every saved state; deserialize returns null for any other value, so change it
     * when the stored fields change.
     */
    private static final int VERSION = 1;

    //
    // keys
    //
    private static final String KEY_LAYOUT_STATE = "layout-state";
    /**
     * These strings are the stored names; serialize and deserialize must use the same ones.
     */
    private static final String KEY_VERSION = "version";
    private static final String KEY_TYPE = "type";
    private static final String KEY_FIRST_VISIBLE_INDEX = "first-visible-index";
    private static final String KEY_LAST_VISIBLE_INDEX = "last-visible-index";
    private static final String KEY_FOCUSED_INDEX = "focused-index";
    private static final String KEY_FOCUSED_ID = "focused-id";
    private static final String KEY_FIRST_VISIBLE_X_OFFSET = "first-visible-x-offset";
    private static final String KEY_FIRST_VISIBLE_Y_OFFSET = "first-visible-y-offset";
    private static final String KEY_CLIENT_AREA_WIDTH = "client-area-width";
    private static final String KEY_CLIENT_AREA_HEIGHT = "client-area-height";

    private String type;
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    private int focusedIndex;
    /**
     * Identity of the focused item; restore uses it to tell whether the item at focusedIndex is
     * still the same.
     */
    private ObjectID focusedId;
    private float firstVisibleXOffset;
    private float firstVisibleYOffset;
    private float clientAreaWidth;
    private float clientAreaHeight;

    /**
     * Searches near the old index for the item with the given id.
     *
     * @return the index of the item, or the old index clamped to the list if it was not found
     */
    private static int getNewIndex(final int oldIndex, final ObjectID id,
                                   final List<MediaItem> mediaItems) {
        // Fallback when the id is not found: the old index clamped to the last item, which is -1
        // for an empty list.
        int newIndex = Math.min(oldIndex, mediaItems.size() - 1);
        try {
            // Scans from 10 before to 500 after the old index. Example: oldIndex 20 in a list of
            // 100 scans 10..99; oldIndex 3 scans 0..99.
            int low = Math.max(0, oldIndex - 10);
            final int high = Math.min(mediaItems.size(), oldIndex + 500);
            for (int i = low; i < high; i++) {
                if (mediaItems.get(i).getObjectId().equals(id)) {
                    newIndex = i;
                    return newIndex;
                }
            }
        } catch (final IndexOutOfBoundsException ex) {
            // An index that turns invalid during the scan returns the clamped fallback instead of
            // throwing.
            return newIndex;
        }
        return newIndex;
    }

    /**
     * Saves the specified layout state to the writer.
     *
     * @param out   The writer.
     * @param state The layout state.
     */
    static void serialize(final Writer out, final LayoutState state) {
        // Requires a state from a successful save: focusedId.toString() needs a non-null id. The
        // id is stored as a string and read back with ObjectID.parseString.
        out.beginObject(KEY_LAYOUT_STATE)
           .putInt(KEY_VERSION, VERSION)
           .putString(KEY_TYPE, state.type)
           .putInt(KEY_FIRST_VISIBLE_INDEX, state.firstVisibleIndex)
           .putInt(KEY_LAST_VISIBLE_INDEX, state.lastVisibleIndex)
           .putInt(KEY_FOCUSED_INDEX, state.focusedIndex)
           .putString(KEY_FOCUSED_ID, state.focusedId.toString())
           .putFloat(KEY_FIRST_VISIBLE_X_OFFSET, state.firstVisibleXOffset)
           .putFloat(KEY_FIRST_VISIBLE_Y_OFFSET, state.firstVisibleYOffset)
           .putFloat(KEY_CLIENT_AREA_WIDTH, state.clientAreaWidth)
           .putFloat(KEY_CLIENT_AREA_HEIGHT, state.clientAreaHeight)
           .endObject(KEY_LAYOUT_STATE);
    }

    /**
     * Restores the layout state from the specified reader.
     *
     * @param in The reader.
     * @return The layout state, or null if the written version does not match the current version.
     */
    static LayoutState deserialize(final Reader in) {
        final LayoutState state;
        in.beginObject(KEY_LAYOUT_STATE);

        // Version is read first; on a mismatch none of the other keys are read and only the object
        // is ended.
        final int version = in.getInt(KEY_VERSION);
        if (version != VERSION) {
            GLogger.i(TAG, "version mismatch while restoring layout state: expected = %d, actual = %s",
                      VERSION, version);
            state = null;
        } else {
            state = new LayoutState();
            state.firstVisibleIndex = in.getInt(KEY_FIRST_VISIBLE_INDEX);
            state.lastVisibleIndex = in.getInt(KEY_LAST_VISIBLE_INDEX);
            state.focusedIndex = in.getInt(KEY_FOCUSED_INDEX);
            state.firstVisibleXOffset = in.getFloat(KEY_FIRST_VISIBLE_X_OFFSET);
            state.firstVisibleYOffset = in.getFloat(KEY_FIRST_VISIBLE_Y_OFFSET);
            state.clientAreaWidth = in.getFloat(KEY_CLIENT_AREA_WIDTH);
            state.clientAreaHeight = in.getFloat(KEY_CLIENT_AREA_HEIGHT);
            // type is stored as a string and compared with LayoutType names in restore.
            state.type = in.getString(KEY_TYPE, null);
            DebugAssert.assertTrue(state.type != null);

            final String focusedId = in.getString(KEY_FOCUSED_ID, null);
            DebugAssert.assertTrue(focusedId != null);
            state.focusedId = ObjectID.parseString(focusedId);
        }

        // Ends the object on both the matching and mismatching paths, so every beginObject has its
        // end.
        in.endObject(KEY_LAYOUT_STATE);
        return state;
    }

    @Override
    public final String toString() {
        return new ToStringBuilder(this)
                .append("type", type)
                .append("firstVisibleIndex", firstVisibleIndex)
                .append("lastVisibleIndex", lastVisibleIndex)
                .append("focusedIndex", focusedIndex)
                .append("focusedId", focusedId)
                .append("firstVisibleXOffset", firstVisibleXOffset)
                .append("firstVisibleYOffset", firstVisibleYOffset)
                .append("clientAreaWidth", clientAreaWidth)
                .append("clientAreaHeight", clientAreaHeight)
                .toString();
    }

    /**
     * Saves the focus of the view.
     *
     * @param visibleHitData  The list of HitTestResults.
     * @param mediaItems      The list of MediaItems associated with the Layout.
     * @param drawableItems   The list of DrawableItems associated with the Layout.
     * @return True if the focus was successfully saved, false otherwise.
     */
    private boolean saveFocus(final List<HitTestResult> visibleHitData,
                              final List<MediaItem> mediaItems,
                              final DrawableItemList drawableItems) {
        // The middle visible hit is taken as the focus. Example: 7 visible hits give hit 3.
        final int layoutIndex = visibleHitData.get(visibleHitData.size() / 2).index;
        // Layout indices can differ from collection indices, so each hit is mapped back through
        // drawableItems; a negative result means no mapping.
        final int collectionIndex = drawableItems.getNearestCollectionIndex(layoutIndex);
        boolean saved = false;

        if (collectionIndex >= 0) {
            try {
                this.focusedId = mediaItems.get(collectionIndex).getObjectId();
                this.focusedIndex = collectionIndex;
                saved = true;
            } catch (final IndexOutOfBoundsException out) {
                GLogger.ex(TAG, "Out of bounds exception while attempting to obtain the focused item.", out);
            }
        } else {
            GLogger.w(TAG, "Nearest Collection Index returned a negative index for the focused item.");
        }

        return saved;
    }

    /**
     * Saves the layout state.
     *
     * @param layout        The layout to save.
     * @param bounds        The client bounds of the display area.
     * @param mediaItems    The list of MediaItems associated with the Layout.
     * @param drawableItems The list of DrawableItems associated with the Layout.
     * @return True if the Layout was successfully saved, false otherwise.
     */
    public final boolean save(final Layout layout,
                              final RectF bounds,
                              final List<MediaItem> mediaItems,
                              final DrawableItemList drawableItems) {
        // Returning false can still leave focusedId and focusedIndex, or firstVisibleIndex,
        // already overwritten.
        boolean saved = false;
        final List<HitTestResult> visibleHitData = layout.getVisibleLayoutItems();

        if (visibleHitData.isEmpty()) {
            GLogger.w(TAG, "No visible items found.");
        } else if (!saveFocus(visibleHitData, mediaItems, drawableItems)) {
            // Layout state was not saved.
        } else {
            /** The collection index of the first visible item. */
            int collectionIndex;

            // Find the first visible item.
            final HitTestResult firstVisibleHit = visibleHitData.get(0);
            collectionIndex = drawableItems.getNearestCollectionIndex(
                    firstVisibleHit.index);

            if (collectionIndex >= 0) {
                this.firstVisibleIndex = collectionIndex;
                final RectF firstRect = new RectF();
                firstVisibleHit.layoutItem.getRect(firstRect);
                final PointF translation = new PointF();
                layout.getTranslation(translation);
                // The offset is the first item's top-left corner in view space: its layout rect
                // plus the layout translation. Example: left 100 with translation -40 gives 60.
                firstVisibleXOffset = firstRect.left + translation.x;
                firstVisibleYOffset = firstRect.top + translation.y;
                saved = true;
            } else {
                GLogger.w(TAG, "Nearest Collection Index returned a negative index for the first visible item.");
                saved = false;
            }

            if (saved) {
                // Find the last visible item.
                final HitTestResult lastItem = visibleHitData.get(visibleHitData.size() - 1);
                collectionIndex = drawableItems.getNearestCollectionIndex(lastItem.index);

                if (collectionIndex >= 0) {
                    this.lastVisibleIndex = collectionIndex;
                    saved = true;
                } else {
                    GLogger.w(TAG, "Nearest Collection Index returned a negative index for the last visible item.");
                    saved = false;
                }
            }

            // type and client size are set only after every index is found, so a partial save
            // keeps the earlier ones.
            if (saved) {
                this.type = layout.getType().toString();
                this.clientAreaHeight = bounds.height();
                this.clientAreaWidth = bounds.width();
            }
        }

        return saved;
    }

    /**
     * Restores the specified layout for the specified item collection.
     *
     * @param layout        The layout to restore.
     * @param collection    The item collection to restore.
     * @param bounds        The client bounds of the display area.
     * @param drawableItems The list of DrawableItems associated with the Layout.
     */
    public final void restore(final Layout layout,
                              final MediaItemCollection collection,
                              final RectF bounds,
                              final DrawableItemList drawableItems) {

        final List<MediaItem> mediaItems = collection.getMediaItems();
        final boolean foundEqualImageAtIndex;
        // The saved position is reused exactly only if the same item is still at the saved index
        // and the client size is unchanged.
        if (focusedIndex >= 0 && focusedIndex < mediaItems.size()) {
            foundEqualImageAtIndex = mediaItems.get(focusedIndex).getObjectId().equals(focusedId);
        } else {
            foundEqualImageAtIndex = false;
        }
        if (!foundEqualImageAtIndex || clientAreaWidth != bounds.width() || clientAreaHeight != bounds.height()) {
            if (layout.getType() == LayoutType.GRID || layout.getType() == LayoutType.MOSAIC) {
                // GRIDS and MOSAICS: if the items or dimensions have changed, just go to the first visible index
                layout.layout(drawableItems.collectionToLayoutIndex(firstVisibleIndex), 0);
            } else {
                // SINGLE and ZOOM: if the items have changed, search for the focused item near its old index
                if (!foundEqualImageAtIndex) {
                    // Can return -1 when the collection is empty.
                    focusedIndex = getNewIndex(focusedIndex, focusedId, mediaItems);
                }
                layout.layout(drawableItems.collectionToLayoutIndex(focusedIndex));
            }
        } else {
            // Same items and size: lays out from the saved first item, then shifts so it sits at
            // its saved offset.
            layout.layout(drawableItems.collectionToLayoutIndex(firstVisibleIndex), 0);
            final List<HitTestResult> visibleHitData = layout.getVisibleLayoutItems();

            // the first visible offset is not restored for a saved zoom layout
            if (!visibleHitData.isEmpty() && !type.equals(LayoutType.ZOOM.toString())) {
                final HitTestResult firstItem = visibleHitData.get(0);

                final int collectionIndex = drawableItems.getNearestCollectionIndex(firstItem.index);
                // The offset is applied only if the layout put the saved item first; otherwise the
                // plain layout stands.
                if (collectionIndex == firstVisibleIndex) {
                    final RectF layoutItemRect = new RectF();
                    firstItem.layoutItem.getRect(layoutItemRect);
                    final PointF translation = new PointF();
                    layout.getTranslation(translation);

                    // dx is how far the item now sits from its saved offset; subtracting it moves
                    // it back. Example: saved 60, now left 100 with translation 0 gives dx 40 and
                    // translation -40.
                    final float dx = layoutItemRect.left + translation.x - firstVisibleXOffset;
                    final float dy = layoutItemRect.top + translation.y - firstVisibleYOffset;

                    layout.setTranslation(translation.x - dx, translation.y - dy);
                }
            }
        }
    }

    /**
     * Restores and brings the focused item into view if it is out of view.
     *
     * @param layout        The layout to restore.
     * @param index         The focused index of the layout.
     * @param mediaItems    The list of MediaItems associated with the Layout.
     * @param bounds        The client bounds of the display area.
     * @param drawableItems The list of DrawableItems associated with the Layout.
     */
    final void restoreLayoutStateWithFocusedIndex(final Layout layout,
                                                  final int index,
                                                  final MediaItemCollection mediaItems,
                                                  final RectF bounds,
                                                  final DrawableItemList
                                                            drawableItems) {
        // Both bounds are inclusive: an index equal to the first or last visible one counts as in
        // view.
        if (firstVisibleIndex <= index && lastVisibleIndex >= index) {
            // Focused item was already in view.
            restore(layout, mediaItems, bounds, drawableItems);
        } else {
            // Else bring the focused item into view.
            layout.layout(drawableItems.collectionToLayoutIndex(index));
        }

    }

    /** Returns the index that was focused when the LayoutState was saved. */
    public final int getFocusedIndex() {
        return this.focusedIndex;
    }

    /**
     * @return The text representation of the current layout state
     */
    public final String getType() {
        return this.type;
    }
}
