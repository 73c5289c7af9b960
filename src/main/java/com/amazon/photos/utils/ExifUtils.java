/*
 * Reads the EXIF orientation tag of an image file and turns it into a clockwise rotation in
 * degrees, giving 0 when the tag is missing, unrecognised or unreadable.
 */
package com.amazon.photos.utils;

import android.media.ExifInterface;

import com.amazon.photos.Log;

import java.io.IOException;

public final class ExifUtils {

    private static final String TAG = "ExifUtils";

    private ExifUtils() {
    }

    /**
     * @return the clockwise rotation in degrees (0, 90, 180 or 270) that the EXIF data of the
     *         image file asks for; 0 when the file has none or can't be read.
     */
    public static int getOrientation(final String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL, which falls to the default branch and
            // gives 0.
            final int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored orientations, the transposed ones included, also land here and give 0.
            default:
                return 0;
            }
        } catch (final IOException e) {
            // The failure is logged with its exception, and the image is treated as upright.
            Log.wx(TAG, "Can't read the EXIF data of " + path, e);
            return 0;
        }
    }
}
