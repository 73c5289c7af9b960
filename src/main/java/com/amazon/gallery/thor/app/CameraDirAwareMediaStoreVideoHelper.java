/*
 * A video media-store helper whose camera directory path is read once from the given path provider
 * when it is constructed.
 */
package com.amazon.gallery.thor.app;

import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreVideoHelper;
import com.amazon.gallery.thor.camera.SystemPathProvider;

public final class CameraDirAwareMediaStoreVideoHelper extends MediaStoreVideoHelper {
    public CameraDirAwareMediaStoreVideoHelper(SystemPathProvider systemPathProvider) {
        setCameraDirPath(systemPathProvider.getCameraDirPath());
    }
}
