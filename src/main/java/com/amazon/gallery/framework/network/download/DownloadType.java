/*
 * Chooses whether a download is kept as clearable cache or as a lasting file.
 */
package com.amazon.gallery.framework.network.download;

/**
 * Where a download goes: into the cache, which the system may clear, or to stay on the device.
 */
public enum DownloadType {
    Cache,
    Persistent
}
