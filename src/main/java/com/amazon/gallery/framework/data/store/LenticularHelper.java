/*
 * Turns a .lenticular zip into numbered frame files under the app's files dir, one folder per
 * object id, and returns their absolute paths. That folder lies outside the disk store's areas, so
 * the evictor never touches it. The static name checks don't depend on splitting.
 */
package com.amazon.gallery.framework.data.store;

import android.content.Context;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.model.ObjectID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Recognizes lenticular photos and splits them into their frames. A lenticular file is named
 * *.lenticular and is a zip archive of its frame images, in frame order.
 */
public class LenticularHelper {

    private static final String TAG = LenticularHelper.class.getName();
    private static final String EXTENSION = ".lenticular";

    private final File framesDir;

    public LenticularHelper(Context context) {
        this.framesDir = new File(context.getFilesDir(), "lenticular");
    }

    public static boolean isLenticular(String name) {
        // Locale.ROOT keeps the lower-casing the same whatever the device locale, so
        // "A.LENTICULAR" matches; null gives false.
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(EXTENSION);
    }

    public static boolean isLenticular(File file) {
        return isLenticular(file.getName());
    }

    /**
     * Writes the file's frames under a folder of the item's id and returns their paths in frame
     * order; an unreadable file gives no frames.
     */
    public List<String> splitFrames(File file, ObjectID objectId) {
        List<String> frames = new ArrayList<String>();
        File dir = new File(framesDir, objectId.toString());
        ZipFile zip = null;
        try {
            // A missing or non-zip file fails here with an IOException, which the catch turns into
            // an empty list.
            zip = new ZipFile(file);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot make " + dir);
            }
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // Directory entries are skipped and do not use up a frame number.
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                int dot = name.lastIndexOf('.');
                // Each frame is named by its position plus the entry's extension, which is kept
                // only when the last dot comes after the last slash. "a/img.png" becomes "0.png",
                // while "v1.0/img" becomes "0" because its dot is in a folder name. Splitting
                // again overwrites the same names.
                File frame = new File(dir, frames.size() + (dot > name.lastIndexOf('/') ? name.substring(dot) : ""));
                OutputStream out = new FileOutputStream(frame);
                try {
                    IOUtils.copy(zip.getInputStream(entry), out);
                } finally {
                    out.close();
                }
                frames.add(frame.getAbsolutePath());
            }
        } catch (IOException e) {
            GLogger.ex(TAG, "Cannot split the frames of " + file, e);
            // Any failure drops every path, so callers get all frames or none, though files
            // already written stay in the folder.
            frames.clear();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    GLogger.ex(TAG, "Cannot close " + file, e);
                }
            }
        }
        return frames;
    }
}
