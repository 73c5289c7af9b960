/*
 * Receives the outcome of one image load for the photo that was requested. That outcome is either
 * the image as T with a width and a height, or an error code.
 */
package com.amazon.photos.provider;

import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Told the outcome of a {@link ContentManager} load, with the loaded image as T: a file, a bitmap
 * or a native texture.
 */
public interface ImageLoadedCallback<T> {

    void onPhotoLoaded(@NonNull Photo photo, T image, int actualWidth, int actualHeight);

    void onPhotoLoadFailure(@NonNull Photo photo, ErrorCode errorCode);
}
