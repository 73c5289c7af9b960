/*
 * Exports one media item to Facebook by opening ExportFacebookActivity with the item's id and,
 * when there is one, the absolute path of its first asset from the disk store. Both public execute
 * overloads lead into a private execute that checks connectivity and demo mode first. isValid
 * limits the action to non-video items without the LOCAL property, outside the China marketplace.
 */
package com.amazon.gallery.framework.kindle.action;

import android.app.Activity;
import android.content.Intent;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.actions.FacebookAction;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.kindle.activity.ExportFacebookActivity;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.account.Endpoint;

import java.util.List;

public class ExportFacebookAction extends FacebookAction {
    public static final String TAG = ExportFacebookAction.class.getName();

    private final DiskStore diskStore;
    private final RestClient restClient;

    public ExportFacebookAction(Activity context, RestClient restClient, PhotosDemoManager photosDemoManager, NetworkConnectivity networkConnectivity, DiskStore diskStore, Profiler profiler) {
        // The superclass's share store and rest client arguments are passed as null, and this
        // class keeps its own rest client for the marketplace check.
        super(context, networkConnectivity, photosDemoManager, null, null, profiler);
        this.diskStore = diskStore;
        this.restClient = restClient;
    }

    @Override
    public final void execute(List<MediaItem> mediaItems) {
        // Only single-item export is handled. More than one item throws, and an empty list reaches
        // get(0) and throws IndexOutOfBoundsException.
        if (mediaItems.size() > 1) {
            throw new UnsupportedOperationException("Multiple facebook export not supported");
        } else {
            execute(mediaItems.get(0));
        }
    }

    @Override
    public final void execute(MediaItemDrawable mediaItemDrawable) {
        execute(mediaItemDrawable.getMediaItem());
    }

    private void execute(MediaItem mediaItem) {
        // Continues only when promptIfOffline returns false; otherwise nothing is launched.
        if (!networkConnectivity.promptIfOffline(context)) {
            if (photosDemoManager.isInDemoMode()) {
                photosDemoManager.showWarningForUnavailableAction(context);
            } else {
                ObjectID id = mediaItem.getObjectId();
                Intent intent = new Intent(context, ExportFacebookActivity.class);
                List<Asset> assets = diskStore.getAssets(mediaItem);
                // With no asset on disk, the image URL extra is left out and the activity gets
                // only the id.
                if (assets.size() > 0) {
                    intent.putExtra("key_facebook_image_url", assets.get(0).getAsset().getAbsolutePath());
                }
                intent.putExtra("key_facebook_image_id", id.toString());
                context.startActivity(intent);
            }
        }
    }

    @Override
    public final boolean isValid(MediaItemDrawable mediaItemDrawable) {
        Endpoint endpoint = restClient.getEndpointManager().getCachedEndpoint();
        // A missing cached endpoint counts as UNKNOWN, which is not CHINA, so with no endpoint a
        // non-local photo still qualifies.
        Endpoint.Marketplace marketplace = endpoint == null ? Endpoint.Marketplace.UNKNOWN : endpoint.getMarketplace();
        return marketplace != Endpoint.Marketplace.CHINA &&
                !mediaItemDrawable.getMediaItem().hasProperty(CommonMediaProperty.LOCAL) &&
                mediaItemDrawable.getMediaItem().getType() != MediaType.VIDEO;
    }

    @Override
    public final String getMenuItemLabel(MediaItemDrawable mediaItemDrawable) {
        // The label string resource is formatted with the item's name as its argument.
        return context.getString(resourceLabelId, mediaItemDrawable.getMediaItem().getName());
    }
}
