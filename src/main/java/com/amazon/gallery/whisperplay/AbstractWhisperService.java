/*
 * Supplies the WhisperPlay service host with a single processor, a PhotoCollabService built from
 * the connection manager, disk store and media item DAO. Concrete subclasses provide those three
 * through the abstract getters.
 */
package com.amazon.gallery.whisperplay;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.android.DefaultAndroidWhisperPlayService;

public abstract class AbstractWhisperService extends DefaultAndroidWhisperPlayService {

    @Override
    protected WPProcessor[] getProcessors() {
        // Each call builds a fresh PhotoCollabService, so the getters must be ready to return
        // their objects by the time the host asks for processors.
        PhotoCollabService photoCollabService = new PhotoCollabService(getWhisperPlayConnectionManager(), getDiskStore(), getMediaItemDao());
        return new WPProcessor[]{photoCollabService};
    }

    protected abstract WhisperPlayConnectionManager getWhisperPlayConnectionManager();
    protected abstract DiskStore getDiskStore();
    protected abstract MediaItemDao getMediaItemDao();
}
