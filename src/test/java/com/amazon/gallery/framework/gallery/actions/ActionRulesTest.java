/*
 * Checks which selections each gallery action accepts, the MIME type and intent used for sharing,
 * and the input filters on album names. It also renames the rig's device folder on disk. Local
 * items come from rig.photo, which writes a real file. cloudItem makes a DAO item that has an
 * object id but no file on the device. The actions get nulls for dependencies these checks never
 * touch.
 */
package com.amazon.gallery.framework.gallery.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.SpannableStringBuilder;

import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {
    private final GalleryRig rig = new GalleryRig();
    /**
     * A real activity, taken through its lifecycle by Robolectric's setup, gives the actions a
     * live context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Unlike rig.photo's items, this one has no file on the device, and the actions below treat it
     * as a cloud item.
     */
    private MediaItem cloudItem(MediaType type) {
        MediaItem item = rig.mediaItemDao.create(type, GroupType.NONE);
        item.setObjectId(new ObjectID(5, 5));
        item.setName("cloud");
        return item;
    }

    @Test
    public void eachActionTakesOnlyTheItemsItCanActOn() throws Exception {
        MediaItem local = rig.photo("a.jpg", 32, 32, 1);
        MediaItem cloud = cloudItem(MediaType.PHOTO);
        // Only the activity and the two DAOs are supplied; the canExecute checks below need
        // nothing else.
        DeleteAction delete = new DeleteAction(activity, null, null, null, null, rig.mediaItemDao, rig.tagDao, null,
                null, null, null);
        // The builder is filled in field by field, and only the context is set before build.
        DownloadAction.Builder builder = new DownloadAction.Builder();
        builder.context = activity;
        DownloadAction download = builder.build();
        EditMediaItemAction edit = new EditMediaItemAction(activity, null, null, null, null, null, null, null);

        // Nothing deletes a cloud copy from the device, and only cloud items are saved to it.
        assertTrue(delete.canExecute(Collections.singletonList(local)));
        // A single cloud item in the selection is enough to reject the whole delete.
        assertFalse(delete.canExecute(Arrays.asList(local, cloud)));
        assertTrue(download.canExecute(Collections.singletonList(cloud)));
        assertFalse(download.canExecute(Collections.singletonList(local)));
        // One still photo is edited at a time.
        assertTrue(edit.canExecute(Collections.singletonList(cloud)));
        assertFalse(edit.canExecute(Arrays.asList(local, cloud)));
        // A video is rejected even when it is the only item.
        assertFalse(edit.canExecute(Collections.singletonList(cloudItem(MediaType.VIDEO))));
    }

    @Test
    public void theShareTypeFollowsTheItemsTypes() throws Exception {
        ShareToEmailAction share = new ShareToEmailAction(activity, null, null, null, null, null);
        MediaItem photo = rig.photo("a.jpg", 32, 32, 1);
        MediaItem video = cloudItem(MediaType.VIDEO);

        assertEquals("image/*", share.getMIMEType(Collections.singletonList(photo)));
        assertEquals("video/*", share.getMIMEType(Collections.singletonList(video)));
        assertEquals("*/*", share.getMIMEType(Arrays.asList(photo, video)));
        assertEquals("android.intent.action.SEND", share.getShareIntent(Collections.singletonList(photo)).getAction());
    }

    @Test
    public void renamingTakesOneAlbumAndKeepsPathCharactersOutOfItsName() {
        RenameAction rename = new RenameAction(activity, null, rig.tagDao, rig.mediaItemDao, null,
                new MediaStoreHelper(activity), null);
        Tag camera = rig.tagDao.create(TagType.ALBUM);
        camera.setProperty(TagProperty.CAMERA);

        // The rig's folder tag can be renamed and a tag marked CAMERA cannot. A list holding the
        // same tag twice counts as two tags and is rejected.
        assertTrue(rename.canExecuteTags(Collections.singletonList(rig.folderTag)));
        assertFalse(rename.canExecuteTags(Collections.singletonList(camera)));
        assertFalse(rename.canExecuteTags(Arrays.asList(rig.folderTag, rig.folderTag)));

        RenameAction.BannedCharsFilter banned = new RenameAction.BannedCharsFilter();
        // Under InputFilter's contract, filter returns replacement text for source[start, end), or
        // null to keep the source as is. Here "/" and "*" are dropped from "a/b*c" to give "abc".
        // A source made only of banned characters becomes empty, and "abc" returns null.
        assertEquals("abc", banned.filter("a/b*c", 0, 5, new SpannableStringBuilder(), 0, 0).toString());
        assertEquals("", banned.filter("/:", 0, 2, new SpannableStringBuilder(), 0, 0).toString());
        assertNull(banned.filter("abc", 0, 3, new SpannableStringBuilder(), 0, 0));
        RenameAction.NoSpacePeriodAsFirstCharInputFilter leading = new RenameAction.NoSpacePeriodAsFirstCharInputFilter();
        // At destination position 0, the leading space and period are stripped from " .x", leaving
        // "x". Inserted at position 1 after "a", the same text is not first, so it passes
        // unchanged.
        assertEquals("x", leading.filter(" .x", 0, 3, new SpannableStringBuilder(), 0, 0).toString());
        assertNull(leading.filter(" .x", 0, 3, new SpannableStringBuilder("a"), 1, 1));
    }

    @Test
    public void renamingADeviceFolderMovesItOnDisk() throws Exception {
        MediaItem photo = rig.photo("a.jpg", 32, 32, 1);
        RenameAction rename = new RenameAction(activity, null, rig.tagDao, rig.mediaItemDao, null,
                new MediaStoreHelper(activity), null);
        // Only the tag's label is changed before rename, which takes the new name from it.
        rig.folderTag.setLabel("Trips");

        rename.rename(rig.folderTag);

        // The folder moves to a sibling directory named after the label, and the photo's old path
        // no longer exists.
        assertTrue(new File(rig.folder.getParentFile(), "Trips/a.jpg").exists());
        assertFalse(new File(photo.getLocalPath()).exists());
    }
}
