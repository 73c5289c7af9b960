/*
 * Builds a DiskEvictor around its config; every evictor it makes shares that one config object, so
 * later setter calls reach all of them.
 */
package com.amazon.gallery.framework.data.store;

import android.content.Context;

/**
 * Makes the disk store's evictor from a config; a device's factory may adjust the config first.
 */
public class DiskEvictorFactory {

    protected final DiskEvictorConfig config;

    public DiskEvictorFactory(Context appContext, DiskEvictorConfig config) {
        this.config = config;
    }

    public final DiskEvictorConfig getConfig() {
        return config;
    }

    public DiskEvictor createDiskEvictor() {
        return new DiskEvictor(config);
    }
}
