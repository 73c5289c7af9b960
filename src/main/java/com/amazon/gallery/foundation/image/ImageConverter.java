/*
 * Re-encodes an image file as JPEG in memory. It decodes the whole file, compresses it at quality
 * 90 into a byte stream, then recycles the bitmap.
 */
package com.amazon.gallery.foundation.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Converts image files between formats.
 */
public final class ImageConverter {
    private static final int JPEG_QUALITY = 90;

    private ImageConverter() {
    }

    /**
     * @return the image of the file as JPEG, or null when it cannot be decoded
     */
    public static ByteArrayOutputStream png2jpg(File png) {
        Bitmap bitmap = BitmapFactory.decodeFile(png.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        // Recycled whether or not compression succeeded, since the encoded bytes are already in
        // the stream.
        bitmap.recycle();
        // A failed compress gives null rather than a partial stream.
        return written ? out : null;
    }
}
