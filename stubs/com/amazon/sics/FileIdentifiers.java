// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** Makes {@link IFileIdentifier}s for image files. */
public final class FileIdentifiers {

    private FileIdentifiers() {
    }

    /**
     * @param filename the path of an image file
     * @throws IllegalArgumentException for a null or empty path
     */
    public static IFileIdentifier valueOf(final String filename) {
        if (filename == null || filename.isEmpty()) {
            throw new IllegalArgumentException("no file name");
        }
        return new FileIdentifier(filename);
    }

    private static final class FileIdentifier implements IFileIdentifier {
        private final String mFilename;

        FileIdentifier(final String filename) {
            mFilename = filename;
        }

        @Override
        public String getFilename() {
            return mFilename;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof FileIdentifier && mFilename.equals(((FileIdentifier) o).mFilename);
        }

        @Override
        public int hashCode() {
            return mFilename.hashCode();
        }

        @Override
        public String toString() {
            return mFilename;
        }
    }
}
