/*
 * Sums the size of every file under an area, then deletes files oldest modification time first
 * until the total no longer exceeds that area's capacity. The cloud and device areas are trimmed
 * in turn, each against its own limit.
 */
package com.amazon.gallery.framework.data.store;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps each area of the disk store within its capacity by deleting its least recently used
 * files first.
 */
public class DiskEvictor {

    private final DiskEvictorConfig config;

    public DiskEvictor(DiskEvictorConfig config) {
        this.config = config;
    }

    /**
     * Both capacities are read from the config on every call, so a change made through its setters
     * applies at the next eviction.
     */
    final void evict(File cloudArea, File deviceArea) {
        evict(cloudArea, config.getCloudSourceCapacity());
        evict(deviceArea, config.getDeviceSourceCapacity());
    }

    private static void evict(File area, long capacity) {
        List<File> files = new ArrayList<File>();
        collect(area, files);
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // With a capacity of 100 bytes and files of 60 (oldest) and 50 bytes, the total is 110.
        // The 60-byte file goes, leaving 50, and the loop stops. A file that fails to delete still
        // counts, and the next oldest file is tried.
        for (int i = 0; i < files.size() && total > capacity; i++) {
            long length = files.get(i).length();
            if (files.get(i).delete()) {
                total -= length;
            }
        }
    }

    /**
     * Recurses into subdirectories and gathers only plain files, so directories are never deleted;
     * a missing or unreadable dir adds nothing.
     */
    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }
}
