/*
 * Gathers file helpers: an oldest-first comparator, copying a stream or file into a destination,
 * emptying or removing directory trees, and summing the bytes under a path. The File overload of
 * storeFile opens the source and hands it to the stream overload, which owns and closes both
 * streams. deleteRecursively and deleteContents call each other to walk a tree depth first,
 * children before parents. getDirectorySizeUsage recurses the same way, optionally skipping
 * dot-named entries and everything beneath them.
 */
package com.amazon.photos.utils;

import com.amazon.photos.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public final class IOUtils {

    private static final String TAG = "IOUtils";

    private IOUtils() {
    }

    /**
     * Orders files oldest first by their last modified time, then by path, so that two files
     * never compare as equal.
     */
    public static class LastModifiedTimeComparator implements Comparator<File> {
        @Override
        public int compare(final File lhs, final File rhs) {
            // Long.compare avoids the overflow that subtracting two timestamps could hit; a
            // missing file reports 0 and so sorts first.
            final int cmp = Long.compare(lhs.lastModified(), rhs.lastModified());
            // Breaking ties by path keeps the order consistent with equals, so a sorted set never
            // drops a file that shares a timestamp.
            return cmp != 0 ? cmp : lhs.compareTo(rhs);
        }
    }

    /**
     * Writes the stream into the file, replacing its content, and closes the stream.
     */
    public static void storeFile(final InputStream input, final File destination) throws IOException {
        // Both streams are closed even when copying throws, the output before the input; the
        // destination is created or truncated.
        try (InputStream in = input; OutputStream out = new FileOutputStream(destination)) {
            org.apache.commons.io.IOUtils.copy(in, out);
        }
    }

    /**
     * Copies the file's content into the destination file.
     *
     * @return whether the copy succeeded; a failure is logged.
     */
    public static boolean storeFile(final File source, final File destination) {
        try {
            // A missing source throws FileNotFoundException, an IOException, so it is logged and
            // gives false like any other failure.
            storeFile(new FileInputStream(source), destination);
            return true;
        } catch (final IOException e) {
            Log.ex(TAG, "Can't copy " + source + " to " + destination, e);
            return false;
        }
    }

    /**
     * Deletes what the directory holds, and keeps the directory.
     */
    public static void deleteContents(final File directory) {
        final File[] files = directory.listFiles();
        // listFiles gives null for a path that isn't a directory or can't be listed, and then
        // nothing is deleted.
        if (files != null) {
            for (final File file : files) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Deletes the file, or the directory with all it holds.
     */
    public static void deleteRecursively(final File file) {
        // Contents go first, because File.delete refuses a directory that isn't empty.
        if (file.isDirectory()) {
            deleteContents(file);
        }
        // delete's boolean result is not checked; the method returns normally either way.
        file.delete();
    }

    /**
     * @return the bytes that the file, or the directory with all it holds, takes.
     */
    public static long getDirectorySizeUsage(final File file) {
        return getDirectorySizeUsage(file, true);
    }

    /**
     * @param includeHidden whether the files and directories whose names start with a dot count.
     * @return the bytes that the file, or the directory with what it holds, takes.
     */
    public static long getDirectorySizeUsage(final File file, final boolean includeHidden) {
        if (!file.isDirectory()) {
            // A plain file gives its length; a path that doesn't exist gives 0.
            return file.length();
        }
        long size = 0;
        final File[] files = file.listFiles();
        if (files != null) {
            for (final File child : files) {
                // A hidden directory is skipped as a whole, so nothing inside it counts, whatever
                // its names.
                if (includeHidden || !child.getName().startsWith(".")) {
                    size += getDirectorySizeUsage(child, includeHidden);
                }
            }
        }
        return size;
    }
}
