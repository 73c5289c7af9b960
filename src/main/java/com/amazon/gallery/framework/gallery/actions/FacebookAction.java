/*
 * Narrows the share action to Facebook. Whether a share store was given decides between posting
 * one cloud item at a time and sharing up to ten files.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.R;

/**
 * Posts media items to Facebook. Without a share store the cloud posts one cloud item at a time;
 * with one, the items' files are shared, as many as the share screen takes.
 */
public abstract class FacebookAction extends AbstractShareAction {
    /**
     * The most items shared at once through the share screen.
     */
    private static final int SHARE_LIMIT = 10;

    public FacebookAction(Activity context, NetworkConnectivity networkConnectivity,
            PhotosDemoManager photosDemoManager, ShareStore shareStore, RestClient restClient, Profiler profiler) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_action_share_facebook,
                shareStore, restClient, profiler);
    }

    /**
     * @return the most items posted at once
     */
    public final int getLimitation() {
        // One item without a share store, ten with one; isCloudOnly uses the same null test, so
        // the two always agree.
        return shareStore == null ? 1 : SHARE_LIMIT;
    }

    /**
     * @return true if only cloud items can be posted
     */
    public final boolean isCloudOnly() {
        return shareStore == null;
    }
}
