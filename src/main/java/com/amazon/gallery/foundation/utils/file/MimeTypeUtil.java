/*
 * Looks up a MIME type from the lower-cased text after the path's last dot, using Android's
 * MimeTypeMap.
 */
package com.amazon.gallery.foundation.utils.file;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Tells a file's MIME type from its extension.
 */
public final class MimeTypeUtil {

    private MimeTypeUtil() {
    }

    /**
     * The MIME type of the path's extension, or null when it has none or it is unknown.
     */
    public static String getMimeTypeFromPath(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, as in "a.b/c", so the path has no
        // extension.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
