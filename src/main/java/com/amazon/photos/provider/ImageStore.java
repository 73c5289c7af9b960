/*
 * Declares an asynchronous source of image files for a photo at a requested size. A caller gets a
 * Future for the file and may also pass callbacks. Each callback hears either success with the
 * file or failure with an error code, and the callbacks argument may be null.
 */
package com.amazon.photos.provider;

import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.concurrent.Future;

/**
 * A source of photo image files: the cloud drive, the device, or plain HTTP.
 */
public interface ImageStore {

    /**
     * Told the outcome of a load.
     */
    interface ImageStoreLoadedCallback {
        void onImageLoaded(@NonNull Photo photo, @NonNull ImageSize imageSize, @NonNull File result);

        void onImageLoadFailure(@NonNull Photo photo, ImageSize imageSize, ErrorCode errorCode);
    }

    /**
     * Loads the photo's image at the desired size; the callbacks hear how it ended.
     *
     * @return the image file when it is ready, or null when it could not be loaded.
     */
    @NonNull
    Future<File> loadImage(@NonNull Photo photo, ImageSize desiredSize, @CheckForNull ImageStoreLoadedCallback... callbacks);
}
