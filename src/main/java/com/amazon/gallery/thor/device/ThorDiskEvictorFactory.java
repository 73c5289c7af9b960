/*
 * Builds the disk evictor after fitting the cache configuration to the external storage. When
 * total storage is below the threshold, it sets the cloud and device cache capacities and the
 * full-size and thumbnail fetch limits. They are scaled to free space when free space is low, and
 * otherwise set to fixed values. Only then does it let the base factory build the evictor.
 */
package com.amazon.gallery.thor.device;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.amazon.gallery.framework.data.store.DiskEvictor;
import com.amazon.gallery.framework.data.store.DiskEvictorConfig;
import com.amazon.gallery.framework.data.store.DiskEvictorFactory;

public final class ThorDiskEvictorFactory extends DiskEvictorFactory {
    private long availableStorage;
    private long totalStorage;

    public ThorDiskEvictorFactory(Context appContext) {
        this(appContext, new DiskEvictorConfig());
    }

    private ThorDiskEvictorFactory(Context appContext, DiskEvictorConfig config) {
        super(appContext, config);
    }

    /**
     * Create an instance of {@link DiskEvictor}, scaling the cache limits down on small storage.
     */
    @Override
    public DiskEvictor createDiskEvictor() {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Both factors are cast to long before multiplying, so large block counts cannot overflow
        // int.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
        availableStorage = bytesAvailable;

        StatFs totalSizeStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesTotal = (long)totalSizeStat.getBlockSize() *(long)totalSizeStat.getBlockCount();

        totalStorage = bytesTotal;

        // Only adjust the limits when total storage is below 10485760000 bytes
        if (totalStorage < 10485760000L) {
            // Below 629145600 bytes free, 80% of free space is split between cloud and device
            // capacity in their current ratio. For example, 500000000 bytes free gives 400000000,
            // and capacities in a 3:1 ratio become 300000000 and 100000000.
            if (availableStorage < 629145600L) {
                float percent = 0.8f * availableStorage;

                long divCap = config.getCloudSourceCapacity() + config.getDeviceSourceCapacity();
                config.setCloudSourceCapacity((long) ((config.getCloudSourceCapacity() / (float) divCap) * percent));
                config.setDeviceSourceCapacity((long) (percent * (config.getDeviceSourceCapacity() / (float) divCap)));

                long divLimit = (long) config.getFetchFullLimit() + config.getFetchThumbLimit();

                // Both fetch limits split the already-updated cloud capacity in the ratio of the
                // current limits, then divide by the average item size to get item counts.
                config.setFetchFullLimit((int) ((config.getFetchFullLimit() / (float) divLimit) * config.getCloudSourceCapacity() / config.getAvgSizeFull()));
                config.setFetchThumbLimit((int) ((config.getFetchThumbLimit() / (float) divLimit) * config.getCloudSourceCapacity() / config.getAvgSizeThumb()));
            } else {
                // With enough free space on smaller storage, fixed capacities and limits replace
                // the configured ones.
                config.setCloudSourceCapacity(524288000L);
                config.setDeviceSourceCapacity(104857600L);
                config.setFetchFullLimit(700);
                config.setFetchThumbLimit(6882);
            }
        }

        // Storage at or above 10485760000 bytes reaches here with the configuration unchanged.
        return super.createDiskEvictor();
    }
}
