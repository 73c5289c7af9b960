/*
 * Hands media items to an external Facebook share activity, named by package and class, instead of
 * an in-app screen. It builds the share intent through the superclass, fixes its target component
 * and passes the intent and items to prepareItemsToShare. In demo mode it only shows a warning.
 */
package com.amazon.gallery.framework.kindle.action;

import android.app.Activity;
import android.content.Intent;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.actions.FacebookAction;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.account.Endpoint;

import java.util.List;

public final class ExportFacebookThroughUnifiedShareAction extends FacebookAction {

    private final RestClient restClient;

    public ExportFacebookThroughUnifiedShareAction(Activity context, RestClient restClient,
                                                   NetworkConnectivity networkConnectivity,
                                                   PhotosDemoManager photosDemoManager,
                                                   ShareStore shareStore,
                                                   Profiler profiler) {
        // The share store and rest client go to the superclass, and the rest client is also kept
        // here for isValid.
        super(context, networkConnectivity, photosDemoManager, shareStore, restClient, profiler);
        this.restClient = restClient;
    }

    @Override
    public final void execute(List<MediaItem> mediaItems) {
        // Accepts any number of items and makes no connectivity check here, unlike
        // ExportFacebookAction.
        if (photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(context);
        } else {
            final Intent shareIntent = getShareIntent(mediaItems);
            // setClassName binds the intent to this single component, so it resolves only if that
            // package and activity exist on the device.
            shareIntent.setClassName("com.amazon.socialplatform",
                    "com.amazon.socialplatform.activities.FacebookShareActivity");
            this.prepareItemsToShare(shareIntent, mediaItems);
        }
    }

    @Override
    public final boolean isValid(MediaItemDrawable mediaItemDrawable) {
        final Endpoint endpoint = restClient.getEndpointManager().getCachedEndpoint();
        final Endpoint.Marketplace marketplace = endpoint == null ? Endpoint.Marketplace.UNKNOWN : endpoint.getMarketplace();
        
        // Items with the LOCAL property are allowed here, unlike in ExportFacebookAction. Only
        // videos and the China marketplace are excluded, and a missing endpoint counts as UNKNOWN.
        return marketplace != Endpoint.Marketplace.CHINA &&
                mediaItemDrawable.getMediaItem().getType() != MediaType.VIDEO;
    }
}
