/*
 * Checks that the disk store files assets under power-of-two sizes, and that it evicts the least
 * recently used asset once a device-source capacity of 250 bytes is exceeded. Every stored asset
 * is 100 bytes, so a third one brings the total to 300 and one asset must go.
 */
package com.amazon.gallery.framework.data.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.framework.data.model.PhotoBeanImpl;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiskStoreTest {

    private DiskStore diskStore;
    private final MediaItem photo = photo(0, 1);

    @Before
    public void setUp() {
        DiskEvictorConfig config = new DiskEvictorConfig();
        config.setDeviceSourceCapacity(250);
        diskStore = new DiskStore(RuntimeEnvironment.getApplication(), new DiskEvictor(config));
    }

    @Test
    public void assetsAreStoredByPowerOfTwoSizeAndTheLeastRecentlyUsedEvictedOverCapacity() {
        File small = store(photo, 100, 75);
        File medium = store(photo, 400, 300);
        // Fixed modification times give a known use order: small (1000) before medium (2000).
        small.setLastModified(1000);
        medium.setLastModified(2000);
        assertEquals(2, diskStore.getAssets(photo).size());

        // reading the small asset makes the medium one the least recently used
        assertEquals(small, diskStore.getAsset(photo, 100, 100, Asset.AssetType.JPG).getAsset());
        // A third 100-byte asset exceeds 250 bytes, so medium, now the least recently used, is
        // evicted.
        File large = store(photo, 1000, 750);

        assertTrue(small.exists() && large.exists());
        assertFalse(medium.exists());
        // The best existing asset is the largest stored size not above the request: 512 gives 128
        // because the 512 asset was evicted, and 64 finds none.
        assertEquals(1024, diskStore.getBestExistingAsset(photo, 1024).getP2Size());
        assertEquals(128, diskStore.getBestExistingAsset(photo, 512).getP2Size());
        assertNull(diskStore.getBestExistingAsset(photo, 64));
    }

    @Test
    public void theAssetSizeFollowsTheScaleModeAndNeverPassesTheItem() {
        // For a 1000 x 750 photo, a 200 request gives 256, or 512 when scaling to fill; 5000 is
        // capped at 1024 by the item's size, and NO_RESIZE gives 1024 even for 10.
        assertEquals(256, diskStore.getAsset(photo, 200, 200, Asset.AssetType.JPG).getP2Size());
        assertEquals(512, diskStore.getAsset(photo, 200, 200, Asset.AssetType.JPG, ScaleMode.SCALE_TO_FILL).getP2Size());
        assertEquals(1024, diskStore.getAsset(photo, 5000, 5000, Asset.AssetType.JPG).getP2Size());
        assertEquals(1024, diskStore.getAsset(photo, 10, 10, Asset.AssetType.JPG, ScaleMode.NO_RESIZE).getP2Size());
    }

    private File store(MediaItem item, int width, int height) {
        return diskStore.storeAsset(new ByteArrayInputStream(new byte[100]), 100, item, width, height,
                Asset.AssetType.JPG);
    }

    private static MediaItem photo(long msb, long lsb) {
        MediaItem item = new PhotoBeanImpl();
        item.setObjectId(new ObjectID(msb, lsb));
        item.setWidth(1000);
        item.setHeight(750);
        return item;
    }
}
