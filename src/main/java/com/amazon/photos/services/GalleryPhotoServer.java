/*
 * Passes the local-file handler unchanged to the PhotoServiceImpl constructor and defines nothing
 * else here.
 */
package com.amazon.photos.services;

/**
 * The gallery's photo service; the gallery overrides the remote calls it acts on.
 */
public class GalleryPhotoServer extends PhotoServiceImpl {
    public GalleryPhotoServer(ILocalFilePath localFilePathHandler) {
        super(localFilePathHandler);
    }
}
