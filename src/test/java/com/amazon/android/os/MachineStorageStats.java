// Test-side stand-in for the device's storage statistics: a Robolectric shadow of android.os.StatFs
// (named in robolectric.properties) that reports the size and free space of this machine's file
// system under the path, as a device reports its own storage. Robolectric's own shadow reports an
// empty volume unless a test registers one, which comes too late for the disk store's limits that
// the application sets as it starts.
package com.amazon.android.os;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@Implements(StatFs.class)
public class MachineStorageStats extends ShadowStatFs {

    @Override
    @Implementation
    protected void __constructor__(String path) {
        File disk = new File(path).getAbsoluteFile();
        while (!disk.exists()) {
            disk = disk.getParentFile();
        }
        registerStats(path, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
        super.__constructor__(path);
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / BLOCK_SIZE);
    }
}
