/*
 * Holds the store's byte capacities and prefetch counts as settings that can change at any time.
 * The two average sizes are fixed and have getters only.
 */
package com.amazon.gallery.framework.data.store;

/**
 * The disk store's limits: the bytes its cloud and device areas may hold, how many full-size and
 * thumbnail assets a prefetch may fetch, and the average size of each.
 */
public class DiskEvictorConfig {

    /**
     * In bytes: DiskEvictor compares this with the summed File.length() of every file in the cloud
     * area.
     */
    private long cloudSourceCapacity = 524288000L;
    /**
     * In bytes, compared in the same way against the device area.
     */
    private long deviceSourceCapacity = 104857600L;
    /**
     * These are counts of assets, not bytes; neither DiskEvictor nor DiskStore reads the fetch
     * limits or the average sizes.
     */
    private int fetchFullLimit = 700;
    private int fetchThumbLimit = 6882;
    private final long avgSizeFull = 614400L;
    private final long avgSizeThumb = 15360L;

    public long getCloudSourceCapacity() {
        return cloudSourceCapacity;
    }

    public void setCloudSourceCapacity(long cloudSourceCapacity) {
        this.cloudSourceCapacity = cloudSourceCapacity;
    }

    public long getDeviceSourceCapacity() {
        return deviceSourceCapacity;
    }

    public void setDeviceSourceCapacity(long deviceSourceCapacity) {
        this.deviceSourceCapacity = deviceSourceCapacity;
    }

    public int getFetchFullLimit() {
        return fetchFullLimit;
    }

    public void setFetchFullLimit(int fetchFullLimit) {
        this.fetchFullLimit = fetchFullLimit;
    }

    public int getFetchThumbLimit() {
        return fetchThumbLimit;
    }

    public void setFetchThumbLimit(int fetchThumbLimit) {
        this.fetchThumbLimit = fetchThumbLimit;
    }

    public long getAvgSizeFull() {
        return avgSizeFull;
    }

    public long getAvgSizeThumb() {
        return avgSizeThumb;
    }
}
