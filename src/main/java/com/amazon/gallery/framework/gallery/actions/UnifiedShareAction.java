/*
 * Sends media items to the social platform's share screen by pinning the inherited share intent to
 * that single package. execute checks only the first item to decide whether a connection is
 * needed. In demo mode it stops with a warning. Otherwise it builds the intent with the inherited
 * getShareIntent and passes the intent and the items to prepareItemsToShare.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.content.Intent;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.R;

import java.util.List;

/**
 * Shares media items through the social platform's share screen, which offers its own choice of
 * services.
 */
public final class UnifiedShareAction extends GenericShareAction {
    /**
     * Package the share intent is restricted to with setPackage, so only that app can resolve it
     * and no other share targets are offered.
     */
    static final String SOCIAL_PLATFORM_PACKAGE = "com.amazon.socialplatform";

    public UnifiedShareAction(Activity context, NetworkConnectivity networkConnectivity,
            PhotosDemoManager photosDemoManager, ShareStore shareStore, RestClient restClient, Profiler profiler) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_dialog_send_single,
                shareStore, restClient, profiler);
    }

    /**
     * Local items are shared without a connection; cloud items need one.
     */
    @Override
    public final void execute(List<MediaItem> mediaItems) {
        if (mediaItems.isEmpty()) {
            return;
        }
        // Only the first item is checked, so a list that starts with a local item goes ahead even
        // if later items are in the cloud. When the first item is not local, sharing goes ahead
        // only if promptIfOffline returns false.
        if (mediaItems.get(0).hasProperty(CommonMediaProperty.LOCAL) || !networkConnectivity.promptIfOffline(context)) {
            if (photosDemoManager.isInDemoMode()) {
                photosDemoManager.showWarningForUnavailableAction(context);
                return;
            }
            final Intent shareIntent = getShareIntent(mediaItems);
            shareIntent.setPackage(SOCIAL_PLATFORM_PACKAGE);
            prepareItemsToShare(shareIntent, mediaItems);
        }
    }
}
