/*
 * Tracks which media items are multi-selected and which drawable currently shows each one. A
 * highlight and a selection marker are animated in when a drawable is linked, and animated out
 * when it is unlinked. The constructor registers the manager on the global bus, so an
 * ActionCompleteEvent clears the whole selection and posts a REMOVE event for each item. Overlay
 * animations and redraws run only while drawableList is set.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

import com.amazon.gallery.foundation.anim.AnimationListener;
import com.amazon.gallery.foundation.anim.DrawableAlphaAnim;
import com.amazon.gallery.foundation.anim.ScaleAnim;
import com.amazon.gallery.foundation.anim.TweenType;
import com.amazon.gallery.foundation.gfx.drawable.CompositeSourcedDrawable;
import com.amazon.gallery.foundation.gfx.drawable.SourcedDrawable;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.gallery.DrawableItemList;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.utils.messaging.CabMediaItemEvent;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.photos.R;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MultiSelectDrawableManager {
    /**
     * This class only removes from this set, never adds; linkDrawable acts only on items already
     * in it.
     */
    public final Set<MediaItem> selectedItems = new HashSet<>();
    /**
     * Holds the drawable last linked for each item, so unlinking a stale drawable leaves a newer
     * mapping in place.
     */
    final Map<MediaItem, MediaItemDrawable> selectedActiveDrawables = new HashMap<>();
    public DrawableItemList drawableList = null;

    public MultiSelectDrawableManager() {
        GlobalMessagingBus.register(this);
    }

    /**
     * Does nothing unless the item has an active drawable. The map entry is dropped only if it is
     * this same drawable, and the method stops early when the overlay lacks the highlight or the
     * marker.
     */
    public final void unlinkDrawable(final MediaItemDrawable drawable) {
        MediaItemDrawable activeDraw = this.selectedActiveDrawables.get(drawable.getMediaItem());
        if (activeDraw == null) {
            return;
        }
        if (activeDraw == drawable) {
            this.selectedActiveDrawables.remove(drawable.getMediaItem());
        }
        final CompositeSourcedDrawable drawableOverlay = drawable.getOverlayDrawable();
        final SourcedDrawable highlightDrawable = drawableOverlay.getDrawableFromId(R.id.highlight);
        final SourcedDrawable selectedDrawable = drawableOverlay.getDrawableFromId(R.id.selectedMarker);
        if (highlightDrawable == null || selectedDrawable == null) {
            return;
        }
        // Both parts animate out over 125 ms, but only the fade has a listener, so focus is
        // dropped and the overlay redrawn once the highlight has faded.
        final DrawableAlphaAnim opacityAnimation = new DrawableAlphaAnim(highlightDrawable, 125, 1.0f, 0.0f);
        final ScaleAnim scaleAnimation = new ScaleAnim(selectedDrawable, 125, new float[] { 1.0f, 1.0f, 1.0f }, new float[] { 0.0f, 0.0f, 0.0f }, TweenType.EASEOUT_CUBIC);
        opacityAnimation.listener = new AnimationListener() {
            public void onStart() {
            }

            public void onStop() {
                if (MultiSelectDrawableManager.this.drawableList != null) {
                    drawable.setFocus(false, FocusType.MULTISELECT.type());
                    MultiSelectDrawableManager.this.drawableList.invalidateOverlayDrawable(drawable);
                }
            }
        };
        scaleAnimation.start();
        opacityAnimation.start();
    }

    /**
     * The drawable becomes active and gains multiselect focus even when drawableList is null; only
     * the overlay animation needs the list.
     */
    public final void linkDrawable(final MediaItemDrawable drawable) {
        MediaItem item = drawable.getMediaItem();
        if (this.selectedItems.contains(item)) {
            this.selectedActiveDrawables.put(item, drawable);
            drawable.setFocus(true, FocusType.MULTISELECT.type());
            if (this.drawableList != null) {
                final CompositeSourcedDrawable drawableOverlay = drawable.createOverlayDrawable();
                final SourcedDrawable highlightDrawable = drawableOverlay.getDrawableFromId(R.id.highlight);
                final SourcedDrawable selectedDrawable = drawableOverlay.getDrawableFromId(R.id.selectedMarker);
                // Both parts start invisible so that the 150 ms fade and the 200 ms ease-out scale
                // grow them from zero.
                highlightDrawable.setAlpha(0.0f);
                selectedDrawable.setScale(0.0f, 0.0f, 1.0f);
                final DrawableAlphaAnim opacityAnimation = new DrawableAlphaAnim(highlightDrawable, 150, 0.0f, 1.0f);
                final ScaleAnim scaleAnimation = new ScaleAnim(selectedDrawable, 200, new float[] { 0.0f, 0.0f, 0.0f }, new float[] { 1.0f, 1.0f, 1.0f }, TweenType.EASEOUT_CUBIC);
                scaleAnimation.start();
                opacityAnimation.start();
                // The new overlay is attached and visibility recalculated so the list draws it.
                drawable.setOverlayDrawable(drawableOverlay);
                this.drawableList.recalculateVisibility(drawable);
            }
        }
    }

    /**
     * For each item, animates out its active drawable if one exists, posts REMOVE, then removes
     * the item through the iterator so the set can change during the walk.
     */
    private synchronized void clearSelection() {
        Iterator<MediaItem> it = this.selectedItems.iterator();
        while (it.hasNext()) {
            MediaItem item = it.next();
            MediaItemDrawable activeDraw = this.selectedActiveDrawables.get(item);
            if (activeDraw != null) {
                unlinkDrawable(activeDraw);
            }
            CabMediaItemEvent event = new CabMediaItemEvent(CabMediaItemEvent.Action.REMOVE, item);
            GlobalMessagingBus.post(event);
            it.remove();
        }
        this.selectedItems.clear();
    }

    public final boolean hasSelection() {
        return !this.selectedItems.isEmpty();
    }

    @Subscribe
    public final void onActionComplete(ActionCompleteEvent event) {
        clearSelection();
    }
}
