/*
 * Whisper cache whose constructor pulls its dependencies from the application's bean registry:
 * thumbnail and full-size fetch limits from the disk evictor config go to the superclass
 * constructor, then init receives the shared network executor, connectivity, disk and network
 * stores, media item DAO, account accessor and download manager.
 */
package com.amazon.gallery.thor.app.service;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.watchdog.WhisperCache;
import com.amazon.gallery.thor.app.ThorGalleryApplication;

public class WhisperCacheBeanService extends WhisperCache {

    public WhisperCacheBeanService() {
        // The disk evictor config bean is fetched twice, once for each limit.
        super(
                ThorGalleryApplication.getBean(Keys.DISK_EVICTOR_CONFIG).getFetchThumbLimit(),
                ThorGalleryApplication.getBean(Keys.DISK_EVICTOR_CONFIG).getFetchFullLimit());

        NetworkExecutor networkExecutor = NetworkExecutor.getInstance();
        MediaItemDao mediaItemDao = ThorGalleryApplication.getBean(Keys.MEDIA_ITEM_DAO);
        init(networkExecutor,
                ThorGalleryApplication.getBean(Keys.NETWORK_CONNECTIVITY),
                ThorGalleryApplication.getBean(Keys.DISK_STORE),
                ThorGalleryApplication.getBean(Keys.NETWORK_STORE),
                mediaItemDao,
                ThorGalleryApplication.getBean(Keys.ACCOUNT_ACCESSOR),
                ThorGalleryApplication.getBean(Keys.GALLERY_DOWNLOAD_MANAGER));
    }
}
