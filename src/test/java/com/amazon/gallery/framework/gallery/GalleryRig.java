/*
 * Builds one gallery data layer per instance and hands out device photos that exist both as files
 * and as saved items. Fields initialise in declaration order, so the database exists before the
 * tag DAO, and the tag DAO exists before the item DAO. The static helpers serve asynchronous work:
 * idleMain drains the main looper, await repeats that until a condition holds, and assertColor
 * compares decoded pixels.
 */
package com.amazon.gallery.framework.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.LocalMediaItemDaoSqliteImpl;
import com.amazon.gallery.framework.data.dao.sqlite.tag.LocalTagDaoSqliteImpl;
import com.amazon.gallery.framework.data.store.DiskEvictor;
import com.amazon.gallery.framework.data.store.DiskEvictorConfig;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The data layer as the app wires it, with photos on the device: each a JPEG file in a device
 * folder, saved in the DAO with the folder's tag.
 */
public final class GalleryRig {
    public final Application context = RuntimeEnvironment.getApplication();
    public final GalleryDBConnectionManager db = new GalleryDBConnectionManager(context);
    public final LocalTagDaoSqliteImpl tagDao = new LocalTagDaoSqliteImpl(db);
    public final LocalMediaItemDaoSqliteImpl mediaItemDao = new LocalMediaItemDaoSqliteImpl(db, tagDao);
    public final DiskStore diskStore = new DiskStore(context, new DiskEvictor(new DiskEvictorConfig()));
    public final File folder = new File(context.getExternalFilesDir(null), "Camera");
    public final Tag folderTag;
    /**
     * Lower half of the next photo id, incremented per photo so every photo in one rig gets its
     * own id.
     */
    private long nextId = 1;

    public GalleryRig() {
        // The folder must exist before photo writes files into it.
        folder.mkdirs();
        folderTag = tagDao.create(TagType.LOCAL_FOLDER);
        folderTag.setObjectId(new ObjectID(0, 1000));
        folderTag.setLabel("Camera");
        folderTag.setLocalPath(folder.getAbsolutePath());
        tagDao.save(folderTag, false);
    }

    /**
     * A photo of the size on the device, taken at the time.
     */
    public MediaItem photo(String name, int width, int height, long dateTakenMs) throws IOException {
        final File file = new File(folder, name);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single solid colour, so any pixel read back can be checked against it with
        // assertColor.
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final MediaItem photo = mediaItemDao.create(MediaType.PHOTO, GroupType.NONE);
        photo.setObjectId(new ObjectID(0, nextId++));
        photo.setName(name);
        photo.setMIMEType("image/jpeg");
        photo.setLocalPath(file.getAbsolutePath());
        photo.setWidth(width);
        photo.setHeight(height);
        photo.setDateCreatedMs(dateTakenMs);
        photo.setDateAddedMs(dateTakenMs);
        // Marked as a device item with no sync state, the LOCAL and CAMERA properties and the
        // folder tag, then saved with notification.
        photo.setSyncState(SyncState.NONE);
        photo.getProperties().add(CommonMediaProperty.LOCAL);
        photo.getProperties().add(CommonMediaProperty.CAMERA);
        photo.getTags().add(folderTag);
        mediaItemDao.saveMergedFields(photo, true);
        return photo;
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for up to thirty seconds (a loaded machine is slow).
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The looper is idled before each check so that queued callbacks have run; the 10 ms
            // sleep between checks lets other threads progress.
            idleMain();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition that is
            // already true never times out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Asserts that a pixel has the colour, each channel within a JPEG's error.
     */
    public static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Compares each 8-bit channel, alpha included, allowing a difference of up to 0x20:
            // 0xFF3366CC against 0xFF3A60C0 differs by 12, 6, 7 and 0 from the low byte up, and
            // passes.
            if (Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF)) > 0x20) {
                throw new AssertionError(String.format("expected %08x but was %08x", expected, actual));
            }
        }
    }
}
