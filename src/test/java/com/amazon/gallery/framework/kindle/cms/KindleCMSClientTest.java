/*
 * Tests the content-service client on a CloudRig: cloud syncs and device folders are expected to
 * become items, carousel entries and favourites that the test reads back through CMSApi, and verbs
 * sent through that API to start activities or change favourites. Publishing is polled with
 * GalleryRig.await rather than checked once, and written checks that an item's image files exist
 * on disk. setUp takes the client from the rig's beans and the API for the app; tearDown stops the
 * rig.
 */
package com.amazon.gallery.framework.kindle.cms;

import static com.amazon.gallery.framework.gallery.GalleryRig.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.kindle.cms.api.Callback;
import com.amazon.kindle.cms.api.PhotoAlbumItem;
import com.amazon.photos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's client of the launcher's content service, on the app's data layer and the cloud
 * stand-in, with the content service stand-in as the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KindleCMSClientTest {

    /**
     * Every API call goes to this library uri; ALL_PHOTOS is the all-photos container's id in the
     * string form used as item keys.
     */
    private static final Uri LIBRARY = PhotoAlbumItem.getLibraryUri();
    private static final String ALL_PHOTOS = CMSContainer.ALL_PHOTOS.getCMSObjectId().toString();

    private CloudRig rig;
    private KindleCMSClient client;
    private CMSApi api;
    /**
     * Ids for device items; each deviceItem takes the next. It is read again after the increment
     * for the date, so the first item gets id 1 and a creation time of 2000 ms.
     */
    private long nextId = 1;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        client = rig.bean(Keys.KINDLE_CMS_CLIENT);
        api = CMSApi.instance(rig.app);
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    /**
     * A 64 by 48 bitmap filled with one colour and compressed as JPEG at quality 95; JPEG is
     * lossy, so pixel checks go through assertColor.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * A device item in a device folder, a camera photo or a video.
     */
    private MediaItem deviceItem(Tag folder, MediaType type, String name) throws IOException {
        // The file is always a green JPEG, even when the item's type is VIDEO.
        File file = new File(folder.getLocalPath(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(Color.GREEN));
        }
        MediaItem item = rig.mediaItemDao.create(type, GroupType.NONE);
        item.setObjectId(new ObjectID(0, nextId++));
        item.setName(name);
        item.setLocalPath(file.getAbsolutePath());
        item.setWidth(64);
        item.setHeight(48);
        item.setDateCreatedMs(1000 * nextId);
        item.setSyncState(SyncState.NONE);
        item.getProperties().add(CommonMediaProperty.LOCAL);
        // Only photos get the CAMERA property, the property the camera roll's open verb later
        // carries.
        if (type == MediaType.PHOTO) {
            item.getProperties().add(CommonMediaProperty.CAMERA);
        }
        item.getTags().add(folder);
        rig.mediaItemDao.saveMergedFields(item, true);
        return item;
    }

    /**
     * A device folder with a camera photo, as the media store scan saves it; the id it is
     * published under.
     */
    private String deviceFolder() throws Exception {
        // The folder gets the fixed id 1000 and a directory under the app's external files,
        // created before the item's file is written into it. It is saved once before its item is
        // made and again, with true, after; the folder's id is then awaited in the library.
        Tag folder = rig.tagDao.create(TagType.LOCAL_FOLDER);
        folder.setObjectId(new ObjectID(0, 1000));
        folder.setLabel("Camera");
        File path = new File(rig.app.getExternalFilesDir(null), "Camera");
        path.mkdirs();
        folder.setLocalPath(path.getAbsolutePath());
        rig.tagDao.save(folder, false);
        deviceItem(folder, MediaType.PHOTO, "cat.jpg");
        rig.tagDao.save(folder, true);
        final String id = folder.getObjectId().toString();
        awaitPublished(id);
        return id;
    }

    /**
     * True only when every given id is a key in the library's items; with no ids it holds on the
     * first poll.
     */
    private void awaitPublished(final String... ids) throws Exception {
        GalleryRig.await(() -> {
            Map<String, PhotoAlbumItem> items = api.getItems(LIBRARY);
            for (String id : ids) {
                if (!items.containsKey(id)) {
                    return false;
                }
            }
            return true;
        });
    }

    private static boolean written(PhotoAlbumItem item) {
        return new File(item.getThumbnail().getFullImagePath()).exists()
                && new File(item.getThumbnail().getThumbnailPath()).exists();
    }

    @Test
    public void afterASyncTheAlbumsAndTheNewestPhotosArePublishedWithTheirImages() throws Exception {
        // The album id is parsed and printed again through ObjectID, so it matches the string form
        // of the library's keys.
        final String trip = ObjectID.parseString(rig.cloud.addAlbum("ALBUM", "Trip")).toString();
        rig.cloud.addPhoto(trip, "beach.jpg", jpeg(Color.RED), 64, 48, 1000);

        rig.sync();

        // Waits for both ids and for both items' image files, since the size and pixel checks
        // below read those files.
        GalleryRig.await(() -> {
            Map<String, PhotoAlbumItem> items = api.getItems(LIBRARY);
            return items.containsKey(trip) && items.containsKey(ALL_PHOTOS) && written(items.get(trip))
                    && written(items.get(ALL_PHOTOS));
        });
        assertTrue(api.getCarousel(LIBRARY).contains(ALL_PHOTOS));

        // The images at the sizes the launcher shows them.
        Bitmap thumb = BitmapFactory.decodeFile(api.getItems(LIBRARY).get(trip).getThumbnail().getThumbnailPath());
        // The source photo is 64 by 48; the thumbnail is expected to match the thumb max-width
        // dimension and the full image the carousel max-height dimension.
        assertEquals(rig.app.getResources().getDimensionPixelSize(R.dimen.CMS_THUMB_IMAGE_MAX_WIDTH), thumb.getWidth());
        Bitmap full = BitmapFactory.decodeFile(api.getItems(LIBRARY).get(ALL_PHOTOS).getThumbnail().getFullImagePath());
        assertEquals(rig.app.getResources().getDimensionPixelSize(R.dimen.CMS_CAROUSEL_IMAGE_MAX_HEIGHT), full.getHeight());
        // Each is the photo in its frame's window; the full image lays the title's dark band over the photo.
        assertColor(0xFF303030, thumb.getPixel(1, 1));
        assertColor(Color.RED, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
        assertColor(0xFF303030, full.getPixel(1, 1));
        assertColor(Color.RED, full.getPixel(full.getWidth() / 2, full.getHeight() / 2));
        assertColor(0xFF4D0000, full.getPixel(full.getWidth() - 12, full.getHeight() - 10));
    }

    /**
     * The sync goes on while the launcher's images are made of the albums it has brought, whose
     * covers the network store downloads through the app's HTTP client, the sync's client too.
     */
    @Test
    public void aSyncRunsWhileTheAlbumsCoversLoadAndBothComplete() throws Exception {
        // Eight albums, each with one photo coloured rgb(30 * i, 0, 0), reds from 0 to 210, dated
        // 1000 to 1007.
        final List<String> albums = new ArrayList<String>();
        final List<String> photos = new ArrayList<String>();
        for (int i = 0; i < 8; i++) {
            albums.add(ObjectID.parseString(rig.cloud.addAlbum("ALBUM", "Trip " + i)).toString());
            photos.add(rig.cloud.addPhoto(albums.get(i), i + ".jpg", jpeg(Color.rgb(30 * i, 0, 0)), 64, 48, 1000 + i));
        }

        rig.sync();

        // Right after the sync returns, cold boot is expected complete and every photo stored; the
        // album images are then polled until all eight are written and the carousel lists
        // ALL_PHOTOS.
        assertTrue(rig.syncManager.isColdBootCompleted());
        for (String photo : photos) {
            assertNotNull(rig.mediaItemDao.getItemById(ObjectID.parseString(photo)));
        }
        GalleryRig.await(() -> {
            Map<String, PhotoAlbumItem> items = api.getItems(LIBRARY);
            for (String album : albums) {
                if (!items.containsKey(album) || !written(items.get(album))) {
                    return false;
                }
            }
            return api.getCarousel(LIBRARY).contains(ALL_PHOTOS);
        });
    }

    @Test
    public void theLaunchersOpenVerbStartsTheGalleryOnTheAlbumTheVideosOrTheProperty() throws Exception {
        // The folder holds deviceFolder's camera photo plus a video; both containers are queued on
        // the client and their ids awaited before any verb is sent.
        String folder = deviceFolder();
        deviceItem(rig.tagDao.getTagById(ObjectID.parseString(folder)), MediaType.VIDEO, "walk.mp4");
        client.addContainerCallBackQueueRequest(CMSContainer.VIDEOS);
        client.addContainerCallBackQueueRequest(CMSContainer.CAMERA_ROLL);
        String videos = CMSContainer.VIDEOS.getCMSObjectId().toString();
        String camera = CMSContainer.CAMERA_ROLL.getCMSObjectId().toString();
        awaitPublished(videos, camera);

        // Each getNextStartedActivity takes the next started intent, so the three reads match the
        // three verbs in order. The folder's open carries its tag id with new-task and clear-task
        // flags; the videos container carries mediaType VIDEO and no tag id; the camera roll
        // carries mediaProperty CAMERA.
        assertEquals(Callback.Result.Success, api.sendVerb(LIBRARY, folder, "open"));
        Intent intent = shadowOf(rig.app).getNextStartedActivity();
        assertEquals("com.amazon.photos.CMS", intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertEquals(folder, intent.getStringExtra("mediaTagId"));

        api.sendVerb(LIBRARY, videos, "open");
        intent = shadowOf(rig.app).getNextStartedActivity();
        assertEquals("VIDEO", intent.getStringExtra("mediaType"));
        assertNull(intent.getStringExtra("mediaTagId"));

        api.sendVerb(LIBRARY, camera, "open");
        assertEquals("CAMERA", shadowOf(rig.app).getNextStartedActivity().getStringExtra("mediaProperty"));
    }

    @Test
    public void theFavouritesTheLauncherAddsAndRemovesAreTheClients() throws Exception {
        String folder = deviceFolder();
        ObjectID folderId = ObjectID.parseString(folder);
        assertFalse(client.checkIfAlbumIsFavorite(folderId));

        // An add verb is expected to mark the folder favourite both in the client and in the
        // service's favourites list; a remove verb undoes both.
        api.sendVerb(LIBRARY, folder, "notify:favorites_add");
        assertTrue(client.checkIfAlbumIsFavorite(folderId));
        assertTrue(api.getFavorites(LIBRARY).contains(folder));

        assertEquals(Callback.Result.Success, api.sendVerb(LIBRARY, folder, "notify:favorites_remove"));
        assertFalse(client.checkIfAlbumIsFavorite(folderId));
        assertFalse(api.getFavorites(LIBRARY).contains(folder));
    }

    @Test
    public void theFavouritesTheServiceKeepsAreTheClientsWhenItStartsAgain() throws Exception {
        String folder = deviceFolder();
        api.sendVerb(LIBRARY, folder, "notify:favorites_add");

        // The client starts again, as the app starts it.
        final KindleCMSClient restarted = KindleCMSClient.initWithContext(rig.app, rig.bean(Keys.AUTHENTICATING_MANAGER),
                rig.tagDao, rig.mediaItemDao, rig.bean(Keys.DISK_STORE), rig.bean(Keys.NETWORK_STORE));
        final ObjectID folderId = ObjectID.parseString(folder);
        GalleryRig.await(() -> restarted.checkIfAlbumIsFavorite(folderId));
    }

    @Test
    public void aRemovedAlbumIsWithdrawnWithItsImages() throws Exception {
        final String folder = deviceFolder();
        GalleryRig.await(() -> written(api.getItems(LIBRARY).get(folder)));
        File thumb = new File(api.getItems(LIBRARY).get(folder).getThumbnail().getThumbnailPath());

        // The folder is removed through a ChangeList entry marked REMOVED; its item is expected to
        // leave the library and its thumbnail file to be deleted.
        ChangeList<Tag> removal = new ChangeList<Tag>();
        removal.addContentsOf(rig.tagDao.getTagById(ObjectID.parseString(folder)), ChangeList.ChangeType.REMOVED);
        rig.tagDao.applyChangeList(removal, true);

        GalleryRig.await(() -> !api.getItems(LIBRARY).containsKey(folder));
        assertFalse(thumb.exists());
    }

    @Test
    public void whenTheAccountIsRemovedThePublishedContentIsCleared() throws Exception {
        final String folder = deviceFolder();
        awaitPublished(ALL_PHOTOS);
        // Both items' images must exist first, so the later check that the thumbnail is gone means
        // it was deleted rather than never written.
        GalleryRig.await(() -> written(api.getItems(LIBRARY).get(folder)) && written(api.getItems(LIBRARY).get(ALL_PHOTOS)));
        File thumb = new File(api.getItems(LIBRARY).get(folder).getThumbnail().getThumbnailPath());

        // Signing out is expected to empty the items and the carousel and to delete the folder's
        // thumbnail.
        rig.signOut();

        GalleryRig.await(() -> api.getItems(LIBRARY).isEmpty());
        assertTrue(api.getCarousel(LIBRARY).isEmpty());
        assertFalse(thumb.exists());
    }
}
