/*
 * Returns a file for a local video's thumbnail, creating it only when absent. ThumbnailUtils
 * extracts a frame of the requested kind, which is written as JPEG into a video_thumbnails folder
 * in the cache directory. The file name comes from the path's hash and the kind, so later calls
 * for the same video and kind find the stored file without decoding the video again.
 */
package com.amazon.gallery.foundation.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.amazon.gallery.foundation.gfx.texture.LocalVideoThumbnailResource;
import com.amazon.gallery.foundation.utils.log.GLogger;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails of local videos, made once and kept in the app's cache directory.
 */
public final class VideoThumbnailUtils {
    private static final String TAG = VideoThumbnailUtils.class.getName();
    private static final int JPEG_QUALITY = 90;

    private VideoThumbnailUtils() {
    }

    /**
     * Returns the cached thumbnail file of the video for the MediaStore thumbnail kind, making it
     * first if needed. The file does not exist when the thumbnail cannot be made.
     */
    public static File getThumbnailFromCache(Context context, LocalVideoThumbnailResource resource, int kind) {
        File dir = new File(context.getCacheDir(), "video_thumbnails");
        // The kind is part of the name, so each kind is cached separately; the path's hash is
        // written in hexadecimal.
        File file = new File(dir, Integer.toHexString(resource.localPath.hashCode()) + "_" + kind + ".jpg");
        if (!file.exists()) {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(resource.localPath, kind);
            if (thumbnail != null) {
                FileOutputStream out = null;
                try {
                    // Creates the folder on first use; an existing folder is left as it is.
                    dir.mkdirs();
                    out = new FileOutputStream(file);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                } catch (IOException e) {
                    GLogger.ex(TAG, "Unable to store the thumbnail of " + resource.localPath, e);
                    // A partly written file is removed, so the next call tries again instead of
                    // returning it.
                    file.delete();
                } finally {
                    IOUtils.closeQuietly(out);
                    // The bitmap is released on every path, since only the file is kept.
                    thumbnail.recycle();
                }
            }
        }
        return file;
    }
}
