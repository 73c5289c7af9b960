/*
 * Scans folders with File.listFiles. folderSize recurses into subfolders and sums file counts and
 * lengths into one FolderSizeResult. getMostRecentFileInDirectory looks only at the folder's own
 * files.
 */
package com.amazon.gallery.foundation.utils.file;

import java.io.File;

/**
 * Looks into folders: what they hold and what changed last.
 */
public final class FolderUtil {

    /**
     * The number of files a folder holds, in it and the folders below it, and their bytes.
     */
    public static final class FolderSizeResult {
        public long bytes;
        public int files;
    }

    private FolderUtil() {
    }

    public static FolderSizeResult folderSize(File folder) {
        FolderSizeResult result = new FolderSizeResult();
        add(folder, result);
        return result;
    }

    /**
     * The folder's file modified last, or null when it holds none.
     */
    public static File getMostRecentFileInDirectory(File folder) {
        File mostRecent = null;
        File[] files = folder.listFiles();
        // listFiles returns null when the path isn't a readable folder, and that case counts as
        // empty.
        for (File file : files == null ? new File[0] : files) {
            // Strict greater-than keeps the earlier listed file on a tie; the listing order isn't
            // defined.
            if (file.isFile() && (mostRecent == null || file.lastModified() > mostRecent.lastModified())) {
                mostRecent = file;
            }
        }
        return mostRecent;
    }

    private static void add(File folder, FolderSizeResult result) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                // Recursion depth follows the folder nesting, and subfolders themselves aren't
                // counted as files.
                add(file, result);
            } else {
                result.files++;
                result.bytes += file.length();
            }
        }
    }
}
