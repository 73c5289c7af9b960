/*
 * Provides the base WhisperPlay service with its connection manager, disk store and media item
 * DAO. Each getter looks its bean up in the application registry on every call, and this class
 * keeps no references.
 */
package com.amazon.gallery.thor.whisperplay;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.gallery.whisperplay.AbstractWhisperService;
import com.amazon.gallery.whisperplay.WhisperPlayConnectionManager;

public class ThorWhisperService extends AbstractWhisperService {
    @Override
    protected final WhisperPlayConnectionManager getWhisperPlayConnectionManager() {
        return ThorGalleryApplication.<WhisperPlayConnectionManager>getBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER);
    }

    @Override
    protected final DiskStore getDiskStore() {
        return ThorGalleryApplication.<DiskStore>getBean(Keys.DISK_STORE);
    }

    @Override
    protected final MediaItemDao getMediaItemDao() {
        return ThorGalleryApplication.<MediaItemDao>getBean(Keys.MEDIA_ITEM_DAO);
    }
}
