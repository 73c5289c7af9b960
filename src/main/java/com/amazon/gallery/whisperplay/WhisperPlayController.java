/*
 * Handles touch input on the gallery view while WhisperPlay is active and sends a tapped item to
 * the connection manager. Touch-down records the y position and drags add their dy to it. Fling
 * and drag are consumed only in WhisperPlay mode while that tracked y is less than topOffset.
 * Selection converts the layout index to a collection index and sends it with a SortedCollection
 * that getCollection builds from the current ViewDescriptor.
 */
package com.amazon.gallery.whisperplay;

import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.utils.IndexConverter;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.controller.SelectionController;

public final class WhisperPlayController extends SelectionController {
    WhisperPlayConnectionManager whisperPlayConnectionManager;
    /**
     * Compared with the tracked y in onFling and onDrag; the caller sets it.
     */
    public float topOffset;
    private float currentY = 0;
    /**
     * Must be set before onSelect runs, which dereferences it.
     */
    public IndexConverter indexConverter;

    public WhisperPlayController(WhisperPlayConnectionManager whisperPlayConnectionManager) {
        this.whisperPlayConnectionManager = whisperPlayConnectionManager;
        this.tapEnabled = true;
    }

    @Override
    public final boolean onLongTap(float x, float y) {
        return viewManager.isWhisperPlayModeEnabled();
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        currentY = y;
        return false;
    }

    @Override
    public final boolean onFling(float x, float y) {
        return (viewManager.isWhisperPlayModeEnabled() && topOffset > currentY);
    }

    @Override
    public final boolean onDrag(float dx, float dy) {
        currentY += dy;
        return viewManager.isWhisperPlayModeEnabled() && topOffset > currentY;
    }

    @Override
    public final boolean onTap(float x, float y) {
        // Refreshes tapEnabled from the connection manager before the base class handles the tap.
        tapEnabled = whisperPlayConnectionManager.isWhisperPlayModeEnabled();
        return super.onTap(x, y);
    }

    @Override
    protected final boolean onSelect(HitTestResult result) {
        SortedCollection collection = getCollection(viewManager.getViewDescriptor());
        int ofs = indexConverter.layoutToCollectionIndex(result.index);
        // A -1 from the converter falls back to the raw layout index; for layout index 7 with no
        // mapping, 7 is sent.
        if (ofs == -1) {
            ofs = result.index;
        }
        whisperPlayConnectionManager.sendPhoto(((MediaItemDrawable)result.layoutItem).getMediaItem(), ofs, collection, true, false);
        return true;
    }

    /**
     * Copies the descriptor's collection kind into the matching field, and any other kind leaves
     * none of them set. Sort type and collection size are copied in every case.
     */
    public static SortedCollection getCollection(ViewDescriptor viewDescriptor) {
        SortedCollection sortedCollection = new SortedCollection();
        switch (viewDescriptor.collectionType) {
            case CUSTOM_DATA_SET:
                sortedCollection.setCustomDataSet();
                break;
            case EVERYTHING:
                sortedCollection.setAll();
                break;
            case MEDIA_PROPERTY:
                sortedCollection.setMediaProperty(viewDescriptor.mediaProperty.toString());
                break;
            case MEDIA_TYPE:
                sortedCollection.setMediaType(viewDescriptor.mediaType.toString());
                break;
            case TAG:
                sortedCollection.setCollectionId(viewDescriptor.getTag().getObjectId().toString());
                break;
            default:
                break;
        }

        sortedCollection.setSortType(viewDescriptor.mediaItemSortType);
        sortedCollection.setCollectionSize(viewDescriptor.collectionSize);

        return sortedCollection;
    }
}
