/*
 * Turns a tap, a double tap or an ENTER navigation on a layout item into a picked media item,
 * which goes back to the Chooser as a content URI plus a MIME type. setLayout must be called
 * before any event arrives, because hit tests and item lookups go through the stored layout.
 * setShareStore must be called before a lenticular or non-local item is picked. Single and double
 * taps pick only after setPickOnTap, and long taps are always consumed. Items that need a
 * shareable file are prepared behind a blocking spinner on a pool thread and registered in the
 * media store before the result is returned.
 */
package com.amazon.gallery.framework.kindle.ui.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.controller.NoOpController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.async.BlockingSpinnerDialog;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.kindle.activity.Chooser;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.Video;
import com.amazon.photos.R;

import java.io.File;

public class ChooserController extends NoOpController implements Controller {
    public static final String TAG = ChooserController.class.getName();

    final Chooser chooser;
    final Activity activity;
    final String shareTitle;
    final String shareDesc;
    final MediaStoreHelper mediaStoreHelper;
    ShareStore shareStore;
    /**
     * Starts false and, in the code shown, can only be switched on, never back off.
     */
    private boolean pickOnTap = false;
    private Layout layout;

    public ChooserController(final Activity activity, final Chooser chooser, final MediaStoreHelper mediaStoreHelper) {
        this.activity = activity;
        this.chooser = chooser;
        this.mediaStoreHelper = mediaStoreHelper;
        // Both dialog strings are resolved once here and reused for every spinner dialog this
        // controller shows.
        shareTitle = activity.getString(R.string.adrive_gallery_common_sharing_progress_dialog_title);
        shareDesc = activity.getString(R.string.adrive_gallery_common_sharing_progress_dialog_desc);
    }

    public final void setShareStore(final ShareStore ss) {
        this.shareStore = ss;
    }

    @Override
    public final void setLayout(final Layout layout) {
        this.layout = layout;
    }

    private void pickItem(float tapx, float tapy) {
        // The hit test maps screen coordinates to a layout item; a null result means nothing lies
        // under the tap, so nothing is picked.
        final HitTestResult htr = layout.hitTest(tapx, tapy);
        if (htr != null) {
            final LayoutItem layoutItem = htr.layoutItem;
            pickItem(layoutItem);
        }
    }

    /**
     * Only MediaItemDrawable items are picked. Lenticular items and items that are not
     * local need a shareable file made first. Local items already have a media-store URI and are
     * returned at once.
     */
    private void pickItem(final LayoutItem layoutItem) {
        if (layoutItem instanceof MediaItemDrawable) {
            MediaItemDrawable drawable = (MediaItemDrawable) layoutItem;
            final MediaItem mediaItem = drawable.getMediaItem();
            // A lenticular group, or any item without the LOCAL property, has no usable
            // media-store entry, so a shareable file must be produced first.
            if (GroupType.LENTICULAR.equals(mediaItem.getGroupType()) || !mediaItem.getProperties().contains(CommonMediaProperty.LOCAL)) {
                // The dialog is created from the UI thread; runOnUiThread runs it at once if
                // already there and otherwise posts it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BlockingSpinnerDialog dialog = new BlockingSpinnerDialog(activity, new Runnable() {
                            @Override
                            public void run() {
                                Uri uri = null;
                                // Lenticular items are exported as a GIF; every other item uses
                                // the asset type mapped from its media type.
                                Asset.AssetType type = GroupType.LENTICULAR == mediaItem.getGroupType() ? Asset.AssetType.GIF : Asset.AssetType.getAssetType(mediaItem.getType());
                                // A null file means preparation failed: no result is attached and
                                // the chooser activity stays open.
                                File share = shareStore.prepareMediaItemForSharing(mediaItem, 2048, 2048, type);
                                if (share != null) {
                                    DebugAssert.assertTrue(MediaType.PHOTO == mediaItem.getType()
                                            || MediaType.VIDEO == mediaItem.getType());
                                    // The image path is taken whenever the chooser's image media
                                    // type is the image directory type, whatever the item's own
                                    // type, or when the item is a photo.
                                    if ("vnd.android.cursor.dir/image".equals(chooser.getImageMediaType())
                                            || MediaType.PHOTO.equals(mediaItem.getType())) {
                                        uri = mediaStoreHelper.addImageToMediaStore(activity, share, share.getName(),
                                                mediaItem.getWidth(), mediaItem.getHeight(),
                                                System.currentTimeMillis(), mediaItem.getMIMEType(), 0);
                                    } else if (MediaType.VIDEO.equals(mediaItem.getType())) {
                                        // The cast relies on VIDEO items being Video instances,
                                        // which supply the duration stored in the media store.
                                        uri = mediaStoreHelper.addVideoToMediaStore(activity, share, share.getName(), mediaItem
                                                .getWidth(), mediaItem.getHeight(), System.currentTimeMillis(), mediaItem.getMIMEType(),
                                                ((Video) mediaItem).getDuration());
                                    }
                                    // The URI stays null if neither branch ran. The MIME type for
                                    // a lenticular item is image/gif to match the GIF file
                                    // prepared above.
                                    chooser.finishActivityAndAttachResult(uri,
                                            GroupType.LENTICULAR.equals(mediaItem.getGroupType()) ? "image/gif" : mediaItem.getMIMEType());
                                }
                            }
                        });
                        dialog.setDialogTitle(shareTitle);
                        dialog.setDialogMessage(shareDesc);
                        // The spinner blocks the UI while the preparation runnable runs on the
                        // shared AsyncTask thread pool.
                        dialog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            } else {
                // Local items already carry their media-store URI in metadata under this key, so
                // no file work or dialog is needed.
                Uri uri = Uri.parse(mediaItem.getMetadata().get("media-store.uri"));
                chooser.finishActivityAndAttachResult(uri, mediaItem.getMIMEType());
            }
        }
    }

    @Override
    public final boolean onDoubleTap(float tapx, float tapy) {
        if (pickOnTap) {
            pickItem(tapx, tapy);
        }
        // Double taps are consumed even when not in pick mode.
        return true;
    }

    @Override
    public final boolean onLongTap(float tapx, float tapy) {
        // consume these events;
        return true;
    }

    @Override
    public final boolean onTap(float tapx, float tapy) {
        if (pickOnTap) {
            pickItem(tapx, tapy);
            return true;
        }
        // Outside pick mode a single tap gets the NoOpController default handling.
        return super.onTap(tapx, tapy);
    }

    public final void setPickOnTap() {
        this.pickOnTap = true;
    }

    @Override
    public final int navigateTo(int nextItemId, NavDirection direction) {
        // Only ENTER picks; the item id is returned unchanged whether or not a layout item exists
        // for it.
        if (direction == NavDirection.ENTER) {
            final LayoutItem layoutItem = layout.getItem(nextItemId);
            if (layoutItem != null) {
                pickItem(layoutItem);
            }
        } else {
            // Every other direction is left to the NoOpController navigation.
            return super.navigateTo(nextItemId, direction);
        }
        return nextItemId;
    }
}
