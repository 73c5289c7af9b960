/*
 * Toggles media items in and out of a shared multi-select set when a selection gesture lands on a
 * MediaItemDrawable, keeping drawables linked to that set and announcing each change on the global
 * messaging bus. The base class hit-tests taps and long taps, filters the hit through
 * isSelectionAllowed, then calls onSelect. onTap first refreshes tapEnabled from the manager, so
 * plain taps only select once something is already selected. setMultiSelectManager must be called
 * before any gesture reaches onSelect or onTap.
 */
package com.amazon.gallery.framework.gallery.view.controller;

import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.utils.messaging.CabVisibilityEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.utils.messaging.CabMediaItemEvent;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * A controller that extends the selection controller to use the multi select manager. It also will
 * only consider media items for a multi select.
 */
public final class CabSelectionController extends SelectionController {

    /**
     * Null until setMultiSelectManager runs; onSelect and onTap read and change its selectedItems
     * set.
     */
    protected MultiSelectDrawableManager multiSelectManager;

    public final void setMultiSelectManager(final MultiSelectDrawableManager multiSelectManager) {
        this.multiSelectManager = multiSelectManager;
    }

    @Override
    protected final boolean onSelect(final HitTestResult ret) {
        // This cast holds because isSelectionAllowed only lets MediaItemDrawable hits through to
        // onSelect.
        final MediaItemDrawable media = (MediaItemDrawable)ret.layoutItem;
        final MediaItem item = media.getMediaItem();
        if (!multiSelectManager.selectedItems.contains(item)) {
            // Full screen is left only when the manager reports no selection, before the first
            // item is added.
            if (!multiSelectManager.hasSelection()) {
                viewManager.exitFullScreen(); // close maximized view
            }
            // The visibility event is posted only when the set goes from empty to one item, not on
            // every add.
            if (multiSelectManager.selectedItems.isEmpty()) {
                GlobalMessagingBus.post(new CabVisibilityEvent(true));
            }
            multiSelectManager.selectedItems.add(item);
            GlobalMessagingBus.post(new CabMediaItemEvent(CabMediaItemEvent.Action.ADD, item));
            multiSelectManager.linkDrawable(media);
        } else {
            // Deselection runs the add steps in reverse: unlink the drawable, drop the item, post
            // REMOVE, then post the hide event once the set is empty.
            multiSelectManager.unlinkDrawable(media);
            multiSelectManager.selectedItems.remove(item);
            GlobalMessagingBus.post(new CabMediaItemEvent(CabMediaItemEvent.Action.REMOVE, item));
            if (multiSelectManager.selectedItems.isEmpty()) {
                GlobalMessagingBus.post(new CabVisibilityEvent(false));
            }
        }
        // Keeps tapEnabled in step with the manager, so after a long tap selects the first item
        // plain taps select too, and after the last item is removed they stop.
        if (multiSelectManager.hasSelection() != tapEnabled) {
            tapEnabled = multiSelectManager.hasSelection();
        }
        return true;
    }

    @Override
    public final boolean onTap(final float x, final float y) {
        this.tapEnabled = multiSelectManager.hasSelection();
        return super.onTap(x, y);
    }

    @Override
    protected final boolean isSelectionAllowed(final HitTestResult ret) {
        // Narrows the base rule: the hit must be a MultiSelectable that allows multi-select and
        // also a MediaItemDrawable.
        return super.isSelectionAllowed(ret) && ret.layoutItem instanceof MediaItemDrawable;
    }
}
