/*
 * Records each batch's callback under the tag of its CustomDownloadId when a download starts.
 * Subclasses later look that callback up from the id a finished download carries. The map is
 * shared across threads and is only touched under its own lock.
 */
package com.amazon.gallery.framework.network.download;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the callback of each download batch, by the batch's tag.
 */
public abstract class AbstractDownloadManager implements GalleryDownloadManager {
    private final Map<String, FileDownloadCallback> callbacks = new HashMap<String, FileDownloadCallback>();

    /**
     * Registers the batch's callback; subclasses start the batch's download.
     */
    @Override
    public DownloadTransaction startDownload(CustomDownloadId customDownloadId, FileDownloadCallback callback,
                                             String uri, Uri iconUri) {
        synchronized (callbacks) {
            // A second start with the same tag replaces the earlier callback.
            callbacks.put(customDownloadId.getTag(), callback);
        }
        return null;
    }

    /**
     * The callback of the id's batch, or null.
     */
    protected final FileDownloadCallback getCallback(CustomDownloadId customDownloadId) {
        // A null id gives null instead of failing, so callers need no check of their own.
        if (customDownloadId == null) {
            return null;
        }
        synchronized (callbacks) {
            return callbacks.get(customDownloadId.getTag());
        }
    }
}
