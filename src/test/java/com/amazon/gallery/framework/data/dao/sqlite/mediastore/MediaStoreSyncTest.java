/*
 * Runs the media store sync provider over a fake media store and checks the items and
 * device-folder tags it writes through the real SQLite DAOs. setUp installs the fake store, wires
 * both DAOs and a provider with the image and video helpers, and takes Camera under the public
 * DCIM directory as the default camera folder. Each test adds rows to the fake store, calls
 * syncMediaStore and reads the results back by ids built from the row and folder numbers. A second
 * sync after a removal shows that vanished rows and emptied folders are deleted.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.framework.data.FakeMediaStore;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.LocalMediaItemDaoSqliteImpl;
import com.amazon.gallery.framework.data.dao.sqlite.tag.LocalTagDaoSqliteImpl;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.Video;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreSyncTest {

    private static final long TAKEN = 1500000000000L;

    private FakeMediaStore mediaStore;
    private LocalTagDaoSqliteImpl tagDao;
    private LocalMediaItemDaoSqliteImpl mediaItemDao;
    private DefaultMediaStoreSyncProvider syncProvider;
    private String camera;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Installed before the provider is built, so the provider's queries see the fake rows.
        mediaStore = FakeMediaStore.install();
        GalleryDBConnectionManager db = new GalleryDBConnectionManager(context);
        tagDao = new LocalTagDaoSqliteImpl(db);
        mediaItemDao = new LocalMediaItemDaoSqliteImpl(db, tagDao);
        syncProvider = new DefaultMediaStoreSyncProvider(context, mediaItemDao, tagDao, new MediaStoreImageHelper(),
                new MediaStoreVideoHelper());
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").getPath();
    }

    @Test
    public void devicePhotosAndVideosBecomeItemsInFolderTagsWithTheCameraMarked() {
        // Each row gives an id, a path, a taken time in ms, a second date in seconds, a folder
        // number that becomes tag id (0, n), and a duration for videos only.
        mediaStore.add(1, camera + "/a.jpg", TAKEN, 1600000000L, 11, null);
        // A zero taken time makes the sync use the seconds value: 1600000100 s becomes
        // 1600000100000 ms, as asserted below.
        mediaStore.add(2, "/sdcard/Download/b.jpg", 0, 1600000100L, 22, null);
        mediaStore.add(3, camera + "/c.mp4", TAKEN, 1600000200L, 11, 5000L);

        syncProvider.syncMediaStore(false);

        Tag cameraTag = tagDao.getTagById(new ObjectID(0, 11));
        Tag downloads = tagDao.getTagById(new ObjectID(0, 22));
        assertEquals("Camera", cameraTag.getLabel());
        assertTrue(cameraTag.hasProperty(TagProperty.CAMERA) && cameraTag.hasProperty(TagProperty.LOCAL));
        // The camera tag's cover is id 3, the video, rather than photo 1.
        assertEquals(new ObjectID(0, 3), cameraTag.getCoverId());
        assertFalse(downloads.hasProperty(TagProperty.CAMERA));
        assertEquals(2, mediaItemDao.getItemsByTag(cameraTag).getMediaItems().size());
        assertEquals(3, mediaItemDao.getAllItems().getMediaItems().size());

        MediaItem photo = mediaItemDao.getItemById(new ObjectID(0, 1));
        assertTrue(photo.hasProperty(CommonMediaProperty.CAMERA));
        assertEquals(camera + "/a.jpg", photo.getLocalPath());
        assertEquals(90, photo.getOrientation());
        // The item's metadata keeps the content URI of its row among the media store images.
        assertEquals("content://media/external/images/media/1", photo.getMetadata().get("media-store.uri"));
        MediaItem download = mediaItemDao.getItemById(new ObjectID(0, 2));
        assertFalse(download.hasProperty(CommonMediaProperty.CAMERA));
        assertEquals(1600000100000L, download.getDateCreatedMs());
        Video video = (Video) mediaItemDao.getItemById(new ObjectID(0, 3));
        assertEquals(5000, video.getDuration());
        // As with the date parser, the UTC field holds the raw taken time and the created date
        // holds the zone-shifted one.
        assertEquals(TAKEN, video.getDateCreatedUTCMs());
        assertEquals(DateUtils.applyCurrentTimeZone(TAKEN), video.getDateCreatedMs());

        // Removing row 2 and syncing again deletes its item and the Download folder tag, leaving
        // the camera tag as the only LOCAL_FOLDER tag.
        mediaStore.remove(2);
        syncProvider.syncMediaStore(false);

        assertNull(mediaItemDao.getItemById(new ObjectID(0, 2)));
        List<Tag> folders = tagDao.getTagsByType(TagType.LOCAL_FOLDER);
        assertEquals(1, folders.size());
        assertEquals(cameraTag, folders.get(0));
    }

    @Test
    public void aSetCameraFolderIsTheOnlyOneMarked() {
        MediaStoreImageHelper imageHelper = new MediaStoreImageHelper();
        // An explicit camera path replaces the DCIM default, so only the folder at that path and
        // its items are marked as camera.
        imageHelper.setCameraDirPath("/sdcard/MyCamera");
        syncProvider = new DefaultMediaStoreSyncProvider(RuntimeEnvironment.getApplication(), mediaItemDao, tagDao,
                imageHelper, new MediaStoreVideoHelper());
        mediaStore.add(1, camera + "/a.jpg", TAKEN, 1600000000L, 11, null);
        mediaStore.add(2, "/sdcard/MyCamera/b.jpg", TAKEN, 1600000000L, 22, null);

        syncProvider.syncMediaStore(false);

        assertFalse(tagDao.getTagById(new ObjectID(0, 11)).hasProperty(TagProperty.CAMERA));
        assertTrue(tagDao.getTagById(new ObjectID(0, 22)).hasProperty(TagProperty.CAMERA));
        assertTrue(mediaItemDao.getItemById(new ObjectID(0, 2)).hasProperty(CommonMediaProperty.CAMERA));
    }

    @Test
    public void anEmptyMediaStoreGivesNoItemsAndNoFolders() {
        // The no-argument sync over an empty store must create neither items nor tags.
        syncProvider.syncMediaStore();

        assertTrue(mediaItemDao.getAllItems().getMediaItems().isEmpty());
        assertTrue(tagDao.getTags().isEmpty());
    }
}
