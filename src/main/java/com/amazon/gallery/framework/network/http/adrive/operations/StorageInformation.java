/*
 * Holds capacity, usage and free space in bytes, as RestClient fills them.
 */
package com.amazon.gallery.framework.network.http.adrive.operations;

/**
 * The customer's cloud storage, in bytes.
 */
public final class StorageInformation {
    public long totalSpace;
    public long usedSpace;
    public long freeSpace;
}
