package com.amazon.photos.provider;

import android.content.Context;

import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.utils.HashMapBuilder;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

public class InternalDiskImageStore extends AbstractDiskImageStore {
    private static final String TAG = "InternalDiskImageStore";

    /**
     * The maximum amount of space the InternalDiskImageStore is allowed to use (2GB).
     */
    private static final long TOTAL_CAPACITY = (long) 2 * 1024 * 1024 * 1024;

    /**
     * The maximum amount of space that is used by bitmaps from each source.
     * Without setting this up the store will keep writing bitmaps unbounded up to the total capacity limit.
     * Local images may use up to 280MB, cloud images up to 1670MB.
     */
    private static final Map<DataSource, Long> SOURCE_CAPACITY =
            new HashMapBuilder<DataSource, Long>()
            .put(DataSource.LOCAL, 280L * 1024 * 1024)
            .put(DataSource.CLOUD, 1670L * 1024 * 1024)
            .build();


    private static final EvictionPolicy evictionPolicy = new EvictionPolicy() {
        @Override
        public void evict(@Nonnull AbstractDiskImageStore store) {
            evictAndUpdateUtilization(store, DataSource.LOCAL);
            evictAndUpdateUtilization(store, DataSource.CLOUD);
        }

        private long evictAndUpdateUtilization(@Nonnull AbstractDiskImageStore store, @Nonnull DataSource source) {
            long ourSizeLimit = SOURCE_CAPACITY.get(source);

            // Uses the cached utilization to skip the directory scan while the source is under its
            // limit.
            if (store.utilizationMap.initialized(source)) {
                long quickOutUsage = store.utilizationMap.get(source);
                if (quickOutUsage < ourSizeLimit) {
                    return 0;
                }
            }

            File[] idParitions = store.mStorageLocation.listFiles();
            if (idParitions == null || idParitions.length == 0) {
                store.utilizationMap.set(source, 0);
                return 0;
            }

            final String tag = store.getTag(source);

            final OldestTaggedFileFilter oldestTaggedFileFilter = new OldestTaggedFileFilter(tag, 200);
            for (File idPartition : idParitions) {
                File[] sizePartitions = idPartition.listFiles();
                // listFiles returns null when the entry is not a directory or cannot be read.
                if (sizePartitions == null) {
                    idPartition.delete();
                } else {
                    for (File file : sizePartitions) {
                        // Do not filter anything in the "256" size directory for Cloud items.
                        if (source != DataSource.CLOUD || !"256".equals(file.getName())) {
                            file.listFiles(oldestTaggedFileFilter);
                        }
                    }
                }
            }

            long currentUsage = oldestTaggedFileFilter.getTaggedFilesTotalSize();
            store.utilizationMap.set(source, currentUsage);

            // Recover the specified amount back, instead of deleting every file exceeding the cap.
            long recoveredAmount = 0;
            // Example: 300MB used against the 280MB local limit gives diff 20MB, and deletion
            // stops once the deleted files reach 20MB.
            long diff = currentUsage - ourSizeLimit;
            // At most 200 files are deleted per pass; if they fall short of diff, usage stays over
            // the limit until a later pass.
            for (File file : oldestTaggedFileFilter.getOldestFiles()) {
                if (recoveredAmount >= diff) {
                    break;
                }
                Log.v(TAG, "Deleting file %s", file.getAbsoluteFile());
                recoveredAmount += file.length();
                file.delete();
            }
            store.utilizationMap.decrement(source, recoveredAmount);
            return recoveredAmount;
        }
    };

    public InternalDiskImageStore(@NonNull Context context, @CheckForNull ImageCacheStore externalDiskCache) {
        super(context.getCacheDir(), evictionPolicy);
    }

    @Override
    protected boolean shouldPerformCleanup() {
        // Also cleans up when all sources together exceed 2GB.
        return super.shouldPerformCleanup() || utilizationMap.total() > TOTAL_CAPACITY;
    }

    /**
     * Collects the oldest files with the given tag and the total size of all files with that tag.
     */
    private static class OldestTaggedFileFilter implements FileFilter {
        private final String tag;
        private final int limit;
        private SortedSet<File> oldestFilesSet;
        private long taggedFilesTotalSize;

        /**
         * @param tag The file tag to filter;
         * @param limit the max number of files with oldest last modified timestamp.
         *              If we want only the n oldest files, this would equal to n.
         */
        public OldestTaggedFileFilter(String tag, int limit){
            this.tag = tag;
            this.limit = limit;
            oldestFilesSet= new TreeSet<>(AbstractDiskImageStore.LAST_MODIFIED_TIME_COMPARATOR);
            this.taggedFilesTotalSize = 0;
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.getName().endsWith(tag)) {
                // Counts every tagged file, including ones later dropped from the set, so the
                // total reflects full usage.
                taggedFilesTotalSize += pathname.length();
                oldestFilesSet.add(pathname);

                // Drops whatever the comparator orders last, so the set never holds more than
                // limit files.
                if (oldestFilesSet.size() > limit) {
                    oldestFilesSet.remove(oldestFilesSet.last());
                }
            }
            // Always rejects, so listFiles builds no result; the filter is used only for the size
            // total and oldest set it collects.
            return false;
        }

        @CheckForNull
        public SortedSet<File> getOldestFiles(){
            return oldestFilesSet;
        }

        public long getTaggedFilesTotalSize() {
            return taggedFilesTotalSize;
        }
    }
}
