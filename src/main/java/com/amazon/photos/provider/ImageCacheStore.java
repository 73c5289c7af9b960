/*
 * Describes a device cache of photo images keyed by photo and size, which can be queried, filled
 * from a download or from a bitmap, emptied, or trimmed to capacity. loadImage returns a File even
 * when nothing is stored, so callers test exists, or the file itself, before reading it.
 */
package com.amazon.photos.provider;

import android.graphics.Bitmap;

import com.amazon.photos.model.Photo;

import java.io.File;

/**
 * Keeps image files of photos on the device, one per photo and size.
 */
public interface ImageCacheStore {

    boolean exists(Photo photo, ImageSize size);

    String getFileAbsolutePath(Photo photo, ImageSize size);

    /**
     * @return the stored file of the photo at the size; it may not exist.
     */
    File loadImage(Photo photo, ImageSize size);

    /**
     * Stores the image that the stream downloads, and closes it.
     */
    void storeImage(Photo photo, ImageSize size, CloudDriveInputStream input);

    /**
     * Stores the bitmap as a JPEG of the given quality.
     */
    void storeImage(Photo photo, ImageSize size, Bitmap outputBitmap, int quality);

    /**
     * Removes every stored image.
     */
    void clear();

    /**
     * Removes stored images beyond the store's capacity, in the background.
     */
    void cleanUp();
}
