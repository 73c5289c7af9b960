/*
 * Thor variant of the WhisperPlay connection manager. It passes every dependency unchanged to the
 * base class and changes only where the device picker is placed: inside the activity's chrome
 * breadcrumb bar.
 */
package com.amazon.gallery.thor.whisperplay;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.view.ViewDescriptorQuery;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.whisperplay.WhisperPlayConnectionManager;
import com.amazon.photos.R;

public final class ThorWhisperPlayConnectionManager extends WhisperPlayConnectionManager {
    public ThorWhisperPlayConnectionManager(Context context, RestClient restClient, NetworkStore networkStore,
            DiskStore diskStore, MediaItemDao mediaItemDao, TagDao tagDao, ViewDescriptorQuery viewDescriptorQuery,
            Profiler profiler) {
        super(context, restClient, networkStore, diskStore, mediaItemDao, tagDao, viewDescriptorQuery, profiler);
    }

    @Override
    protected final ViewGroup getDevicePickerContainerView(Activity activity) {
        // findViewById returns null when the activity has no such view, and the cast then yields
        // null.
        return (ViewGroup) activity.findViewById(R.id.chrome_breadcrumb_bar);
    }
}
