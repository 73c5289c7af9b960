/*
 * An image media-store helper whose camera directory path is read once from the given path
 * provider when it is constructed.
 */
package com.amazon.gallery.thor.app;

import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreImageHelper;
import com.amazon.gallery.thor.camera.SystemPathProvider;

public final class CameraDirAwareMediaStoreImageHelper extends MediaStoreImageHelper {
    public CameraDirAwareMediaStoreImageHelper(SystemPathProvider systemPathProvider) {
        setCameraDirPath(systemPathProvider.getCameraDirPath());
    }
}
