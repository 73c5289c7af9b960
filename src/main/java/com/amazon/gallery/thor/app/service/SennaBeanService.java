/*
 * Senna service whose constructor fills the inherited syncManager field with the sync manager bean
 * from the application's bean registry.
 */
package com.amazon.gallery.thor.app.service;

import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.http.senna.SennaService;
import com.amazon.gallery.thor.app.ThorGalleryApplication;

public class SennaBeanService extends SennaService {

    public SennaBeanService() {
        this.syncManager = ThorGalleryApplication.getBean(Keys.SYNC_MANAGER);
    }
}
