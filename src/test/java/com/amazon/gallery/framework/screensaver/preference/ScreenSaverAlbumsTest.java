/*
 * Checks the screensaver album provider against a rig-backed database. It seeds two photos, a
 * video and an album tag, reads the albums that the provider reports through its load callback,
 * and then reads the items each album key returns. It finally runs the settings collection manager
 * over the same provider and waits for its asynchronously filled list. Both fields are built per
 * test instance, so the provider and the seeded items share one rig.
 */
package com.amazon.gallery.framework.screensaver.preference;

import static org.junit.Assert.assertEquals;

import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbum;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaverAlbumsTest {
    private final GalleryRig rig = new GalleryRig();
    /**
     * The provider reads through the rig's own context and DAOs, so whatever the test saves
     * through rig.mediaItemDao and rig.tagDao is what getAlbums and getMediaItems see.
     */
    private final ScreenSaverAlbumProvider provider = new ScreenSaverAlbumProvider(rig.context, rig.mediaItemDao,
            rig.tagDao, null, new SortTypeDao(rig.db));

    /**
     * Joins item names with single spaces and trims the trailing one, so an expected order can be
     * compared as one string, for example "shot.jpg saved.jpg".
     */
    private static String names(List<MediaItem> items) {
        StringBuilder names = new StringBuilder();
        for (MediaItem item : items) {
            names.append(item.getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void theAlbumListOffersAllPhotosVideosCameraRollAndTags() throws Exception {
        MediaItem shot = rig.photo("shot.jpg", 64, 48, 3000);
        MediaItem saved = rig.photo("saved.jpg", 64, 48, 2000);
        // Dropping the CAMERA property and saving again makes saved.jpg a plain photo: it stays
        // under ALLPHOTOS but is left out of CAMERAROLL.
        saved.getProperties().remove(CommonMediaProperty.CAMERA);
        rig.mediaItemDao.saveMergedFields(saved, true);
        // The clip has the oldest creation time (1000), so it sorts last among the three items.
        MediaItem clip = rig.mediaItemDao.create(MediaType.VIDEO, GroupType.NONE);
        clip.setObjectId(new ObjectID(0, 50));
        clip.setName("clip.mp4");
        clip.setDateCreatedMs(1000);
        rig.mediaItemDao.saveMergedFields(clip, true);
        Tag beach = rig.tagDao.create(TagType.ALBUM);
        beach.setObjectId(new ObjectID(0, 2000));
        beach.setLabel("Beach");
        rig.tagDao.save(beach, false);
        // The tag link only persists once shot is saved again, which puts shot alone in the Beach
        // album.
        shot.getTags().add(beach);
        rig.mediaItemDao.saveMergedFields(shot, true);

        // Each album is recorded as "name:key", so one string comparison checks both the display
        // name and the key a later getMediaItems call takes.
        final List<String> albums = new ArrayList<String>();
        provider.getAlbums(new ScreenSaverAlbumProvider.AlbumLoadCallback() {
            @Override
            public void onAlbumLoad(ScreenSaverAlbum album) {
                albums.add(album.getName() + ":" + album.getKey());
            }
        });
        // Fixed albums come first, then the Beach tag, then the rig's folder tag, each keyed by
        // its object id's string form.
        assertEquals("[All Photos:ALLPHOTOS, Videos:VIDEOS, Camera Roll:CAMERAROLL, Beach:" + beach.getObjectId()
                + ", Camera:" + rig.folderTag.getObjectId() + "]", albums.toString());

        // Each album key plays its own items, newest first.
        assertEquals("shot.jpg saved.jpg clip.mp4", names(provider.getMediaItems("ALLPHOTOS", false)));
        // ALLPHOTOS above includes the video: creation times 3000, 2000 and 1000 give shot, saved,
        // clip. VIDEOS holds only the clip, and CAMERAROLL and Beach hold only shot.
        assertEquals("clip.mp4", names(provider.getMediaItems("VIDEOS", false)));
        assertEquals("shot.jpg", names(provider.getMediaItems("CAMERAROLL", false)));
        assertEquals("shot.jpg", names(provider.getMediaItems(beach.getObjectId().toString(), false)));
        // Passing true as the second argument still returns all three items here.
        assertEquals(3, provider.getMediaItems("ALLPHOTOS", true).size());
        // An unknown key returns an empty list rather than failing.
        assertEquals(0, provider.getMediaItems("gone", false).size());
        assertEquals("Beach", provider.getAlbum(beach.getObjectId().toString()).getName());

        // The settings menu's list keeps the tag albums that have items.
        final ScreenSaverAlbumCollectionManager collection = new ScreenSaverAlbumCollectionManager(provider);
        // The list is filled off the test thread, so the test polls until it holds two albums
        // before reading the first entry.
        collection.retrieveAlbumList(provider);
        GalleryRig.await(() -> collection.data.size() == 2);
        assertEquals("Beach", collection.data.get(0).getName());
    }
}
