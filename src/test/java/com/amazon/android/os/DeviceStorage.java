// Test-side stand-in for the device's storage: a Robolectric shadow of the platform's StatFs
// (named in robolectric.properties) that reports the size and free space of the disk that holds
// the path, as a device reports its own. Robolectric's own reports no storage at all, so the app
// sized its disk store to nothing and deleted each thumbnail as soon as it was stored.
package com.amazon.android.os;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@Implements(StatFs.class)
public class DeviceStorage extends ShadowStatFs {

    @Override
    @Implementation
    protected void __constructor__(String path) {
        // Walks up to the nearest existing ancestor, because File's space queries give 0 for a
        // path that doesn't exist.
        File disk = new File(path).getAbsoluteFile();
        // An absolute path ends at a root that exists, so the loop stops there.
        while (!disk.exists()) {
            disk = disk.getParentFile();
        }
        // The stats are registered under the path as asked, not the ancestor, so lookups by that
        // path find them.
        registerStats(path, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
        super.__constructor__(path);
    }

    private static int blocks(long bytes) {
        // Clamps to Integer.MAX_VALUE, so a disk with more blocks than an int holds doesn't wrap
        // to a negative count.
        return (int) Math.min(bytes / BLOCK_SIZE, Integer.MAX_VALUE);
    }
}
