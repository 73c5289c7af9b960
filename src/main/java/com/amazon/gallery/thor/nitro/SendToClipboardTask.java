/*
 * Background task that puts one media item on the clipboard and returns a ClipboardResult.
 * doInBackground rechecks the clipboard capability, then picks a builder by where the item lives.
 * Cloud items get the helper, card library, disk store, session id and gesture, while local items
 * need only the clipboard manager. The chosen builder's copyToClipBoard does the copying and
 * supplies the result.
 */
package com.amazon.gallery.thor.nitro;

import android.os.AsyncTask;

import com.amazon.cardlib.AmazonCardLib;
import com.amazon.clipboard.AmazonClipBuilder;
import com.amazon.clipboard.AmazonClipboardManager;
import com.amazon.fireos.capability.Capability;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.actions.PrepareMediaItemsHelper;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;

public final class SendToClipboardTask extends AsyncTask<Object, Object, ClipboardResult> {

    private final AmazonClipboardManager clipboardManager;
    private final int sessionId;
    private final MediaItem mediaItem;
    private final PrepareMediaItemsHelper prepareHelper;
    private final DiskStore diskStore;
    private final AmazonCardLib cardLib;
    private final AmazonClipBuilder.GestureType gestureType;

    public SendToClipboardTask(AmazonClipboardManager clipboardManager, int sessionId, MediaItem mediaItem,
                               PrepareMediaItemsHelper prepareHelper, DiskStore diskStore, AmazonClipBuilder.GestureType gestureType) {
        this.clipboardManager = clipboardManager;
        this.sessionId = sessionId;
        this.mediaItem = mediaItem;
        this.prepareHelper = prepareHelper;
        this.diskStore = diskStore;
        this.gestureType = gestureType;

        // The card library is created when the task is constructed, on the caller's thread, and
        // only the cloud builder uses it.
        cardLib = new AmazonCardLib();
    }

    @Override
    protected ClipboardResult doInBackground(Object[] objects) {
        final ClipBoardBuilder clipboardBuilder;

        // Checked again off the main thread; without the capability the task stops before touching
        // the manager, which is null in that case when it comes from SendToClipboardAction.
        if (!Capability.isFeatureAvailable("AMAZON_CLIPBOARD")) {
            return ClipboardResult.CLIPBOARD_UNAVAILABLE;
        }

        if (MediaItemUtil.isCloudMediaItem(mediaItem)) {
            clipboardBuilder = new CloudItemClipBoardBuilder(
                    clipboardManager,
                    gestureType,
                    sessionId,
                    prepareHelper,
                    cardLib,
                    diskStore);
        } else {
            clipboardBuilder = new LocalItemClipBoardBuilder(clipboardManager);
        }

        return clipboardBuilder.copyToClipBoard(mediaItem);
    }

}
