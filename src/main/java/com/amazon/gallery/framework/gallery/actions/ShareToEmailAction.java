/*
 * Sends media items straight to the email package instead of offering a chooser. After the same
 * connectivity and demo-mode gates as the chooser-based share, it builds the share intent,
 * restricts it to that package, sets a MIME type from the items and passes it to
 * prepareItemsToShare.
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

public class ShareToEmailAction extends AbstractShareAction {
    public static final String TAG = ShareToEmailAction.class.getName();

    public ShareToEmailAction(Activity context, NetworkConnectivity networkConnectivity, PhotosDemoManager photosDemoManager, ShareStore mediaItemShareStore, RestClient restClient, Profiler profiler) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_dialog_send_single, mediaItemShareStore, restClient, profiler);
    }

    @Override
    public final void execute(List<MediaItem> list) {
        // Local items can be shared without a network connection
        if (list.size() <= 0 || list.get(0).hasProperty(CommonMediaProperty.LOCAL)
                || !this.networkConnectivity.promptIfOffline(this.context)) {
            // Demo mode shows a warning and returns without sharing.
            if (this.photosDemoManager.isInDemoMode()) {
                this.photosDemoManager.showWarningForUnavailableAction(this.context);
                return;
            }
            Intent shareIntent = getShareIntent(list);
            // setPackage limits resolution to that one app, so no other handler can take the
            // intent.
            shareIntent.setPackage("com.android.email");
            // Set after getShareIntent, this replaces any type that intent already carried.
            shareIntent.setType(getMIMEType(list));
            prepareItemsToShare(shareIntent, list);
        }
    }
}
