/*
 * A share action whose label the caller chooses; all of its behaviour comes from
 * AbstractShareAction.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;

/**
 * Shares media items with an app the user picks.
 */
public abstract class GenericShareAction extends AbstractShareAction {
    /**
     * Passes every argument through unchanged, including the caller's label resource, which the
     * Facebook action instead fixes itself.
     */
    public GenericShareAction(Activity context, NetworkConnectivity networkConnectivity,
            PhotosDemoManager photosDemoManager, int resourceLabelId, ShareStore shareStore, RestClient restClient,
            Profiler profiler) {
        super(context, networkConnectivity, photosDemoManager, resourceLabelId, shareStore, restClient, profiler);
    }
}
