/*
 * Turns media items into URIs that other apps can open. prepareItems walks the items, and
 * prepareItem chooses by uriPreference: a cloud address, a thumbnail from the share store, or the
 * local file. For files it falls back to a share store copy when there is no local path or a cut
 * size is set. The two setters change how later calls behave, so they are called before
 * prepareItems. getOriginalUrl is also used by the download action to fetch addresses.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.net.Uri;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;

import java.io.File;
import java.util.ArrayList;

/**
 * Makes the URIs other apps get media items through: their files on the device, prepared by the
 * share store when they are only in the cloud, or their cloud addresses. It may reach the network,
 * so it runs off the main thread.
 */
public final class PrepareMediaItemsHelper {
    private static final String TAG = PrepareMediaItemsHelper.class.getName();
    /**
     * The longer side of the images cut by {@link #setCutSize()}.
     */
    private static final int THUMBNAIL_CUT_SIZE = 512;

    /**
     * What the URIs name.
     */
    public enum UriPreference {
        /** The item's file on the device. */
        FILE,
        /** The item's address in the cloud; items only on the device get none. */
        CLOUD,
        /** A small image of the item, cut to the cut size. */
        THUMBNAIL
    }

    private final Activity context;
    private final NetworkExecutor networkExecutor;
    private final RestClient restClient;
    private final ShareStore shareStore;
    /**
     * FILE until setUriPreference changes it.
     */
    private UriPreference uriPreference = UriPreference.FILE;
    /**
     * Zero means no cut, and setCutSize is the only way to change it.
     */
    private int cutSize = 0;

    public PrepareMediaItemsHelper(Activity context, NetworkExecutor networkExecutor, RestClient restClient,
            ShareStore shareStore) {
        this.context = context;
        this.networkExecutor = networkExecutor;
        this.restClient = restClient;
        this.shareStore = shareStore;
    }

    public final void setUriPreference(UriPreference uriPreference) {
        this.uriPreference = uriPreference;
    }

    /**
     * Cuts the images made from now on to thumbnail size.
     */
    public final void setCutSize() {
        this.cutSize = THUMBNAIL_CUT_SIZE;
    }

    /**
     * @return the URIs of the items that could be prepared, in the items' order
     */
    public final ArrayList<Uri> prepareItems(ArrayList<MediaItem> mediaItems) {
        // Items that cannot be prepared are dropped, so the result may be shorter than the input
        // and positions need not match: three items with one failure give two URIs.
        final ArrayList<Uri> uris = new ArrayList<Uri>(mediaItems.size());
        for (MediaItem mediaItem : mediaItems) {
            final Uri uri = prepareItem(mediaItem);
            if (uri != null) {
                uris.add(uri);
            } else {
                GLogger.w(TAG, "Can't prepare %s to share", mediaItem.getObjectId());
            }
        }
        return uris;
    }

    private Uri prepareItem(MediaItem mediaItem) {
        switch (uriPreference) {
            case CLOUD:
                // A device-only item has no cloud address and yields null.
                if (!MediaItemUtil.isCloudMediaItem(mediaItem)) {
                    return null;
                }
                final String url = getOriginalUrl(restClient, mediaItem);
                return url == null ? null : Uri.parse(url);
            case THUMBNAIL:
                // Always a square box of THUMBNAIL_CUT_SIZE, whether or not setCutSize was called.
                return toUri(shareStore.prepareThumbnailForSharing(mediaItem, THUMBNAIL_CUT_SIZE, THUMBNAIL_CUT_SIZE));
            default:
                // The local file is used as it is only when no cut is wanted; with a cut, even a
                // local item is remade by the share store.
                if (mediaItem.getLocalPath() != null && cutSize == 0) {
                    final Uri local = Uri.parse(mediaItem.getLocalPath());
                    return local.getScheme() != null ? local : Uri.fromFile(new File(mediaItem.getLocalPath()));
                }
                // With a cut of 512 the requested size is 512 by 512; without one it is the item's
                // own size.
                final int width = cutSize > 0 ? cutSize : mediaItem.getWidth();
                final int height = cutSize > 0 ? cutSize : mediaItem.getHeight();
                return toUri(shareStore.prepareMediaItemForSharing(mediaItem, width, height,
                        Asset.AssetType.getAssetType(mediaItem.getType())));
        }
    }

    /**
     * @return the address of the cloud item's original, or null when the cloud gives none
     */
    static String getOriginalUrl(RestClient restClient, MediaItem mediaItem) {
        try {
            // The item's type name must match a SennaMediaType constant, or valueOf throws
            // IllegalArgumentException; only TerminalException is turned into null here.
            return NetworkExecutor.execute(restClient.getMediaItemOriginalURLOperation(mediaItem.getObjectId(),
                    SennaMediaType.valueOf(mediaItem.getType().name())));
        } catch (TerminalException e) {
            GLogger.ex(TAG, "No address for " + mediaItem.getObjectId(), e);
            return null;
        }
    }

    private static Uri toUri(File file) {
        // A missing file counts as a failure, like null, so callers get a URI only for a file that
        // exists at this moment.
        return file != null && file.exists() ? Uri.fromFile(file) : null;
    }
}
