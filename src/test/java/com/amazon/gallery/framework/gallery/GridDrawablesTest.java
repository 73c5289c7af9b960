/*
 * Checks how a media collection becomes drawables for the gallery's grid and timeline, and how a
 * folder cover travels through the image pipeline. Both tests seed photos through the shared
 * GalleryRig and read them back from its media-item DAO, newest date taken first. The objects
 * under test are then built from that collection. The first test compares a plain drawable list
 * with a timeline list that inserts month dividers. The second starts a tag pipeline on a freshly
 * initialised image cache, waits for its callback, and then checks the disk store.
 */
package com.amazon.gallery.framework.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.model.TimelineModel;
import com.amazon.gallery.framework.data.model.TimelineQueryImpl;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipeline;
import com.amazon.gallery.framework.gallery.widget.pipeline.TagImageProcessPipelineFactory;
import com.amazon.gallery.framework.gallery.widget.sics.GallerySicsConfig;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageCallback;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageLoader;
import com.amazon.gallery.framework.gallery.widget.sics.SicsManager;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.sics.ISicsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GridDrawablesTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own rig with its own
     * photos and database.
     */
    private final GalleryRig rig = new GalleryRig();

    /**
     * Builds a local-time instant at noon, which keeps it away from day boundaries. The month is a
     * zero-based Calendar constant. The millisecond field is not reset, so values can differ by
     * under a second between calls; the dates used here are days apart, so their order does not
     * depend on it.
     */
    private static long date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void aCollectionBecomesItsItemDrawablesAndMonthDividers() throws Exception {
        // Newest first, these sort as b (9 March), a (2 March), c (24 December 2013), so index 0
        // is b.jpg and index 2 is the portrait c.jpg.
        rig.photo("a.jpg", 64, 48, date(2014, Calendar.MARCH, 2));
        rig.photo("b.jpg", 64, 48, date(2014, Calendar.MARCH, 9));
        rig.photo("c.jpg", 48, 64, date(2013, Calendar.DECEMBER, 24));
        MediaItemCollection collection = rig.mediaItemDao.getAllItems(MediaItemSortType.DATE_TAKEN_DESC.getSortOrder());
        MediaItemDrawableFactory factory = new MediaItemDrawableFactory();
        MultiSelectDrawableManager multiSelect = new MultiSelectDrawableManager();

        // Both lists get the factory and multi-select manager before any item is read, and the
        // same instances serve the timeline below.
        MediaItemDrawableList grid = new MediaItemDrawableList(collection);
        grid.setMediaItemDrawableFactory(factory);
        grid.setMultiSelectManager(multiSelect);
        assertEquals(3, grid.getItemCount());
        assertEquals("b.jpg", ((MediaItemDrawable) grid.getItem(0)).getMediaItem().getName());
        // Only the drawable's class is checked for the last item, not its shape.
        assertTrue(grid.getItem(2) instanceof PhotoMediaItemDrawable);

        TimelineDrawableList timeline = new TimelineDrawableList(collection, new DividerTextureFactory(rig.context));
        timeline.setMediaItemDrawableFactory(factory);
        timeline.setMultiSelectManager(multiSelect);
        // The grouping comes from TimelineModel run on the same timeline query that produced the
        // collection.
        timeline.initTimelineModelData(new TimelineModel(rig.mediaItemDao, rig.db)
                .get((TimelineQueryImpl) collection.getTimelineQuery()));
        // March 2014 with two items, then December 2013 with one: a divider leads each month.
        assertEquals(5, timeline.getItemCount());
        assertTrue(timeline.getItem(0) instanceof DividerDrawable);
        assertEquals("b.jpg", ((MediaItemDrawable) timeline.getItem(1)).getMediaItem().getName());
        // The layout is divider, b, a, divider, c: March 2014 fills positions 1 and 2, so the
        // second divider lands at 3.
        assertTrue(timeline.getItem(3) instanceof DividerDrawable);
        assertEquals("c.jpg", ((MediaItemDrawable) timeline.getItem(4)).getMediaItem().getName());
        // Collection index 2 (c.jpg) moves past both dividers to layout 4.
        assertEquals(4, timeline.collectionToLayoutIndex(2));
    }

    @Test
    public void aFolderCoverIsFetchedThroughThePipelineIntoTheImageCache() throws Exception {
        MediaItem photo = rig.photo("cover.jpg", 600, 400, date(2014, Calendar.MAY, 1));
        rig.folderTag.setCustomCoverId(photo.getObjectId());
        SicsManager sicsManager = new SicsManager(rig.context);
        sicsManager.initCache(GallerySicsConfig.DEFAULT_CONFIG);
        ISicsCache cache = sicsManager.getSicsCache(GallerySicsConfig.DEFAULT_CONFIG.getCacheName());
        // Runs pending main-thread work, giving cache set-up a chance to complete before the
        // pipeline uses it.
        GalleryRig.idleMain();
        // The 128 here matches the 128-by-128 asset checked at the end, and the loader wraps the
        // cache created above.
        TagImageProcessPipelineFactory factory = new TagImageProcessPipelineFactory(rig.mediaItemDao, rig.diskStore,
                null, rig.tagDao, null, 128, new SicsImageLoader(cache, 4));
        // A one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand the drawable back to the test.
        final Drawable[] loaded = new Drawable[1];

        ImageProcessPipeline pipeline = factory.createNewPipeline(rig.folderTag);
        pipeline.addCallback(new SicsImageCallback() {
            @Override
            public void onImageLoaded(Drawable drawable) {
                loaded[0] = drawable;
            }

            @Override
            public void onImageUnloaded() {
            }

            @Override
            public void onImageError(String identifier, Exception ex) {
                // Any load error is raised as an AssertionError that carries the identifier and
                // its cause.
                throw new AssertionError(identifier, ex);
            }
        });
        pipeline.start();
        // The pipeline does its work after start returns, so the test polls until the callback has
        // stored a drawable.
        GalleryRig.await(() -> loaded[0] != null);

        // The thumbnail was cut from the photo into the disk store and decoded by the cache.
        assertNotNull(rig.diskStore.getAsset(photo, 128, 128, com.amazon.gallery.framework.data.store.Asset.AssetType.JPG));
        // The cover is the 600-by-400 photo, so the decoded bitmap must be no wider than its
        // source.
        assertTrue(((BitmapDrawable) loaded[0]).getBitmap().getWidth() <= 600);
    }
}
