package com.amazon.photos.provider;

import android.graphics.Bitmap;

import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.utils.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Abstract class that manages on-disk storage of image variants of a photo.
 *
 * This class organizes the stored images into directories using the low 8bits of the item id as partition keys. Within this directory, there
 * are additional subdirectories for each supported bounding size of images that can be stored. Files are finally stored within this directory.
 * Intermediate files carry the final file name with a ".tmp" suffix.
 *
 */
public abstract class AbstractDiskImageStore implements ImageCacheStore {
    private static final String TAG = "AbstractDiskImageStore";
    private static final int STORE_BUFFER_SIZE = 200*1024;
    private static final int PARTION_MASK = 0x000000FF;
    
    static final Comparator<File> LAST_MODIFIED_TIME_COMPARATOR = new IOUtils.LastModifiedTimeComparator();
    
    private static final int FORCE_CLEANUP_MOD_COUNT = 200;
    @Nonnull private final AtomicInteger modCount;
    
    // File to be used when an alternative file can't be found or created
    private static final File DUMMY_FILE = new File("/dev/null") {
        // Reporting false makes exists() false and makes storeImage skip writing;
        // getFileAbsolutePath still returns "/dev/null" for it.
        @Override
        public boolean exists() {
            return false;
        }
    };

    /**
     * Each thread gets its own 200 KiB buffer, reused across calls, so concurrent stores never
     * share one and no buffer is allocated per image.
     */
    @Nonnull private final ThreadLocal<byte[]> storeBuffer = new ThreadLocal<byte[]>() {
        @Override protected byte[] initialValue() {
            return new byte[STORE_BUFFER_SIZE]; 
        }
    };
    
    @Nonnull private final Executor executor;
    @Nonnull final SourceUtilizationMap utilizationMap;
    
    /** Where images are stored. */
    @Nonnull final File mStorageLocation;
    @Nonnull private final EvictionPolicy evictionPolicy;

    public AbstractDiskImageStore(
            @Nonnull File cacheDir,
            @Nonnull EvictionPolicy evictionPolicy) {
        super();
        // Initialize directory if it doesn't exist
        if (!cacheDir.exists()) {
            // mkdir creates only the last level; the parent of cacheDir must already exist.
            if (!cacheDir.mkdir()) {
                throw new RuntimeException("Unable to create cache directory: " + cacheDir.getAbsolutePath());
            }
        }
        this.evictionPolicy = evictionPolicy;
        // A single worker thread means eviction runs never overlap, even when cleanUp is triggered
        // repeatedly.
        this.executor = Executors.newFixedThreadPool(1);
        this.mStorageLocation = cacheDir;
        this.modCount = new AtomicInteger(0);
        this.utilizationMap = new SourceUtilizationMap();
    }

    @Override
    public boolean exists(@Nonnull Photo photo, @Nonnull ImageSize size) {
        final File file = getFile(photo, size);
        return file.exists();
    }
    /**
     * Return the temporary file for the photo and size
     */
    @Nonnull private File getTempFile(@Nonnull Photo photo, @Nonnull ImageSize size) {
        
        File partition = getPartition(photo, size);
        File result;
        if (partition == null) {
            result = DUMMY_FILE;
        } else {
            result = new File(partition, getFilename(photo, size) + ".tmp");
        }
        return result;
    }
    /**
     * Return the cache file for the photo and size
     */
    @Nonnull private File getFile(@Nonnull Photo photo, @Nonnull ImageSize size) {
        
        File partition = getPartition(photo, size);
        File result;
        if (partition == null) {
            result = DUMMY_FILE;
        } else {
            result = new File(partition, getFilename(photo, size));
        }
        return result;
    }
    /**
     * Return the paritition for the photo and size or null in the event it can't be found or created
     * @param photo    the photo to lookup
     * @param size    the size file to open
     * @return the partition file.  
     * 
     * This method provides paritioning of files based on size and also partioning based on the id 
     * of the photo.
     */
    @CheckForNull private File getPartition(@Nonnull Photo photo, @Nonnull ImageSize size) {
        ObjectID id = photo.getId();
        // Only the low 8 bits pick the directory, so there are at most 256 id partitions. Names
        // are hex without padding: low bits 0x1A3 give 0xA3 and the directory "a3", while 0x0A
        // gives "a".
        long dataSourcePartion = (id.getLeastSignificantBits() & PARTION_MASK);
        String idPartitionKey = Integer.toHexString((int)dataSourcePartion);

        File partition = new File(mStorageLocation, idPartitionKey);
        if (!partition.exists()) {
            // mkdir, not mkdirs: this relies on mStorageLocation already existing. A failure at
            // either level yields null, which callers turn into DUMMY_FILE.
            if (!partition.mkdir()) {
                Log.w(TAG, "Unable to create id partition directory: %s", partition.getAbsolutePath());
                partition = null;
            }
        }
        if (partition != null) {
            File sizePartition = new File(partition, String.valueOf(size.getBoundingSize()));
            if (!sizePartition.exists()) {
                if (!sizePartition.mkdir()) {
                    Log.w(TAG, "Unable to create size partition directory: %s", sizePartition.getAbsolutePath());
                    sizePartition = null;
                }
            }
            partition = sizePartition;
        }
        return partition;
    }
    /**
     * Return the file tag for the data source
     */
    String getTag(DataSource source) {
        // Any source other than LOCAL is tagged "cloud".
        return ((source == DataSource.LOCAL) ? "device" : "cloud");
    }
    /**
     * Return the filename for the given photo and image size
     * @param photo    the photo to lookup.
     * @param size    the image size
     * @return the filename
     * 
     * This method concatenates the object id, the asset hash and the data source tag.
     * 
     */
    @Nonnull private String getFilename(@Nonnull Photo photo, @Nonnull ImageSize size) {
        String tag = getTag(photo.getDataSource());
        // The asset hash is part of the name, so a photo whose content changes maps to a new file
        // rather than reusing the old one.
        return String.format("%s.%s.%s", photo.getId(), photo.getAssetHash(), tag);
    }
    /**
     * Return the file path for the photo of the given size.
     */
    @Override
    public String getFileAbsolutePath(@Nonnull Photo photo, @Nonnull ImageSize size) {
        final File file = getFile(photo, size);
        return file.getAbsolutePath();
    }
    
    @Override
    public File loadImage(@Nonnull Photo photo, ImageSize size) {
        return getFileAndUpdateModificationTime(photo, size);
    }

    /**
     * Returns the file for the photo and {@link ImageSize}, touching its modification time if it exists
     * @param photo    the photo to lookup
     * @param size    the image size
     * @return the file.
     */
    @Nonnull private File getFileAndUpdateModificationTime(@Nonnull Photo photo, @Nonnull ImageSize size) {
        File result;
        File partition = getPartition(photo, size);
        if (partition != null) {
            result = new File(partition, getFilename(photo, size));
            if (result.exists()) {
                // Touching the file on read makes last-modified ordering reflect recent use, not
                // only the time of writing.
                result.setLastModified(System.currentTimeMillis());
            } 
        } else {
            result = DUMMY_FILE;
        }
        return result;
    }

    /**
     * Method to update the last modification time to that of the oldest file in the partition.
     * @param partition
     * 
     * !!!EXPENSIVE!!!
     */
    private void updatePartionModificationTime(File partition) {
        OldestModifiedFileFilter filter = new OldestModifiedFileFilter();
        // The returned array is always empty; only the filter's state matters. The partition must
        // hold at least one entry, since get() returns null when nothing was visited.
        partition.listFiles(filter);
        File oldestFile = filter.get();
        // Gives the directory the age of its oldest file, so partitions can be ordered by their
        // stalest content.
        partition.setLastModified(oldestFile.lastModified());
    }
    @Override
    public void storeImage(@Nonnull Photo photo, ImageSize size, @Nonnull CloudDriveInputStream input) {
        // Cleanup if necessary
        if (shouldPerformCleanup()) {
            cleanUp();
        }
        File tempFile = getTempFile(photo, size);
        File file = getFile(photo, size);
        long contentLength = input.getContentLength();
        if (tempFile != DUMMY_FILE && file != DUMMY_FILE) {
            try {
                final FileOutputStream fout = new FileOutputStream(tempFile);
                try {
                    try {
                        final byte[] buffer = storeBuffer.get();
                        int numRead;
                        while ((numRead = input.read(buffer)) != -1) {
                            fout.write(buffer, 0, numRead);
                        }
                    } finally {
                        input.close();
                    }
                    fout.flush();
                } finally {
                    fout.close();
                }
                // The stream is written under the ".tmp" name and only renamed once complete, so a
                // partly written image never shows up under the final name.
                if (!tempFile.renameTo(file)) {
                    Log.e(TAG, "Failed to rename temporary file");
                    if (!tempFile.delete()) {
                        Log.e(TAG, "Unable to delete temporary file");
                    }
                }
            } catch (IOException e) {
                Log.ex(TAG, "IOException while storing image", e);
            } finally {
                // Drop incomplete files; otherwise account for the stored size
                if (file.exists()) {
                    // A final file whose length differs from the announced content length counts
                    // as incomplete and is removed rather than counted.
                    if (contentLength != file.length()) {
                        file.delete();
                    } else if (photo.getDataSource() != DataSource.CLOUD || size != ImageSize.SIZE_256) {
                        utilizationMap.increment(photo.getDataSource(), file.length());
                    }
                }
            }
        } 
        
    }
    @Override
    public void storeImage(@Nonnull Photo photo, ImageSize size, Bitmap outputBitmap, int quality) {
        // Cleanup if necessary
        if (shouldPerformCleanup()) {
            cleanUp();
        }
        File file = getFile(photo, size);
        if (file != DUMMY_FILE) {
            // Write to storage
            try {
                // Written straight to the final name with no temporary file; the catch below
                // deletes whatever was partly written.
                FileOutputStream savestream = new FileOutputStream(file);
                // Quality follows Bitmap.compress and is expected in 0 to 100.
                outputBitmap.compress(Bitmap.CompressFormat.JPEG, quality, savestream);
                savestream.close();
            } catch (Exception e) {
                // Remove the file if it exists (it may be half written)
                if (file.exists()) {
                    file.delete();
                }
            }
            // If file exists, put in map
            if (file.exists() && (photo.getDataSource() != DataSource.CLOUD || size != ImageSize.SIZE_256)) {
                utilizationMap.increment(photo.getDataSource(), file.length());
            }
        }
    }

    /**
     * Default behavior is just mod-count the number of times store methods are called, and whenever it reaches FORCE_CLEANUP_MOD_COUNT, we
     * perform a cleanup cycle
     * @return flag indicating whether we should perform a cleanup operation
     */
    protected boolean shouldPerformCleanup() {
        boolean shouldCleanup = false;
        // True on every 200th call across both store methods; the counter then restarts at zero.
        if (modCount.incrementAndGet() == FORCE_CLEANUP_MOD_COUNT) {
            modCount.set(0);
            shouldCleanup = true;
        }
        return shouldCleanup;
    }

    /**
     * Remove all the things stored in this store.
     */
    @Override
    public void clear() {
        IOUtils.deleteContents(mStorageLocation);
    }
    
    /**
     * Allow the eviction policy to perform whatever cleanup is necessary, but do so on a background thread.
     */
    @Override
    public void cleanUp() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                evictionPolicy.evict(AbstractDiskImageStore.this);
            }});
    }

    /**
     * Container class that memoizes total utilization across the different data sources.
     * -1 values indicate uninitialized values, and any updates (incrementing and decrementing) 
     * To the memoized values only take place if the given data source is initialized.
     *  
     */
    static class SourceUtilizationMap {
        
        /**
         * Per-source slots are indexed by ordinal and the extra last slot holds the total; with
         * two sources, slots 0 and 1 hold the sources and slot 2 the total.
         */
        private final int totalIndex = DataSource.values().length;
        private final long utilization[] = new long[totalIndex + 1];
        
        public SourceUtilizationMap() {
            for (int i = 0; i < utilization.length; i++) {
                // -1 marks a source whose utilization is unknown; increment and decrement do
                // nothing until set() gives it a value.
                utilization[i] = -1;
            }
        }
        
        /**
         * @return the total size consumed by all the data sources
         */
        public synchronized long total() {
            return utilization[totalIndex];
        }

        /**
         * @param source    the data source to lookup
         * @return the total disk utilization for the data source
         */
        public synchronized long get(DataSource source) {
            return utilization[source.ordinal()];
        }
        
        /**
         * Return whether or not the total utilization of the given source is known
         * @param source    the data source
         * @return flag indicating whether or not the utilization is available.
         */
        public synchronized boolean initialized(DataSource source) {
        	return utilization[source.ordinal()] >= 0;
        }
        
        /**
         * Subtract some values from the utilization memoization.
         * @param source        the source to decrement
         * @param value         the value to decrement from the total
         */
        public synchronized void decrement(DataSource source, long value) {
            if (initialized(source)) {
            	// Clamped so a source never goes negative: with 100 recorded, decrementing 150
            	// subtracts 100 from both the source and the total.
            	if (utilization[source.ordinal()] < value) {
            		value = utilization[source.ordinal()];
            	}
                utilization[source.ordinal()] -= value;
                utilization[totalIndex] -= value;
            }
        }
        /**
         * Sets the source utilization to the values passed in
         */
        public synchronized void set(DataSource source, long value) {
            // The total moves by the difference from the previous slot value, including when that
            // value is the -1 marker.
            long delta = value - utilization[source.ordinal()];
            utilization[source.ordinal()] = value;
            utilization[totalIndex] += delta;
        }
        /**
         * Increments the values memoized for total and source with some value.
         * @param source    the source to increment
         * @param value    the value to add to the total
         */
        public synchronized void increment(DataSource source, long value) {
            if (initialized(source)) {
                utilization[source.ordinal()] += value;
                utilization[totalIndex] += value;
            }
        }
    }
    private static class OldestModifiedFileFilter implements FileFilter {
        @CheckForNull private File oldestFile = null;
        public OldestModifiedFileFilter() {
        }

        @Override
        public boolean accept(File pathname) {
            if (oldestFile == null || oldestFile.lastModified() > pathname.lastModified()) {
                oldestFile = pathname;
            }
            // Always rejects, so listFiles builds an empty result; the filter exists only to visit
            // every entry and remember the oldest. On ties the first entry seen is kept.
            return false;
        }
        
        @CheckForNull
        public File get() {
            return oldestFile;
        }
    }

    public interface EvictionPolicy {
        void evict(AbstractDiskImageStore store);
    }
    
}
