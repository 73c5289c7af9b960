/*
 * Tests image loading on the cache built from the app's default cache config. Each callback
 * appends "in:", "out:" or "error:" and its name to events, so one string shows the order of loads
 * and unloads. One test checks that SicsImageLoader holds a request past its limit until an image
 * is unloaded; the other checks that a folder's tag pipeline replaces a cover the device lacks
 * with the folder's first item and saves that choice.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;

import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipeline;
import com.amazon.gallery.framework.gallery.widget.pipeline.TagImageProcessPipelineFactory;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.IFileIdentifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {
    private final GalleryRig rig = new GalleryRig();
    private final StringBuilder events = new StringBuilder();
    private ISicsCache cache;

    private SicsImageCallback callback(final String name) {
        return new SicsImageCallback() {
            @Override
            public void onImageLoaded(Drawable drawable) {
                events.append("in:").append(name).append(' ');
            }

            @Override
            public void onImageUnloaded() {
                events.append("out:").append(name).append(' ');
            }

            @Override
            public void onImageError(String identifier, Exception ex) {
                events.append("error:").append(name).append(' ');
            }
        };
    }

    @Before
    public void setUp() {
        // The cache is created from the config and then fetched by the same config's name;
        // GalleryRig.idleMain runs before any test issues a request.
        SicsManager manager = new SicsManager(rig.context);
        manager.initCache(GallerySicsConfig.DEFAULT_CONFIG);
        cache = manager.getSicsCache(GallerySicsConfig.DEFAULT_CONFIG.getCacheName());
        GalleryRig.idleMain();
    }

    @Test
    public void overTheLimitARequestWaitsUntilAnImageIsUnloaded() throws Exception {
        IFileIdentifier a = FileIdentifiers.valueOf(rig.photo("a.jpg", 32, 32, 1).getLocalPath());
        IFileIdentifier b = FileIdentifiers.valueOf(rig.photo("b.jpg", 32, 32, 2).getLocalPath());
        // A limit of 1: a is loaded and b must wait, so the assertion right after a arrives
        // expects no event for b yet.
        SicsImageLoader loader = new SicsImageLoader(cache, 1);

        loader.request(a, callback("a"));
        loader.request(b, callback("b"));
        GalleryRig.await(() -> events.toString().contains("in:a"));
        assertEquals("in:a ", events.toString());

        // Unloading a frees the one slot; the expected order is a in, a out, then b in.
        loader.requestUnload(a, callback("a"));
        GalleryRig.await(() -> events.toString().contains("in:b"));
        assertEquals("in:a out:a in:b ", events.toString());
    }

    @Test
    public void aCoverMissingFromTheDeviceIsReplacedByTheFoldersFirstItem() throws Exception {
        MediaItem photo = rig.photo("a.jpg", 32, 32, 1);
        // Points the folder's cover at an id for which the test expects no item, so the pipeline
        // has to fall back.
        rig.folderTag.setCustomCoverId(new ObjectID(0, 999));

        // A loader with a limit of 4 here, so the cover load is not held back by the limit.
        ImageProcessPipeline pipeline = new TagImageProcessPipelineFactory(rig.mediaItemDao, rig.diskStore, null,
                rig.tagDao, null, 64, new SicsImageLoader(cache, 4)).createNewPipeline(rig.folderTag);
        pipeline.addCallback(callback("cover"));
        pipeline.start();
        GalleryRig.await(() -> events.toString().contains("in:cover"));

        // Reads the tag back from the DAO, so the new cover is expected to be stored, not only set
        // on the object in memory.
        assertEquals(photo.getObjectId(), rig.tagDao.getTagById(rig.folderTag.getObjectId()).getCoverId());
    }
}
