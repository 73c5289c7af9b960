/*
 * Runs gallery actions end to end: a confirmed delete, a rename of a cloud album, a two-item share
 * to a chosen app, and an empty selection. Dialogs are answered through Robolectric's shadows. The
 * work finishes after the click or execute call, so each test waits with GalleryRig.await for a
 * listener flag, a cloud change or a started activity before it asserts. Local tests use the rig's
 * device folder. The cloud test builds its own CloudRig, which tearDown stops.
 */
package com.amazon.gallery.framework.gallery.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.demo.ThorPhotosDemoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private final GalleryRig rig = new GalleryRig();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NetworkConnectivity connectivity = new NetworkConnectivity(activity);
    private final PhotosDemoManager demo = new ThorPhotosDemoManager(activity);
    /**
     * Only the cloud test sets this; it stays null otherwise, which is why tearDown checks it.
     */
    private CloudRig cloud;

    @After
    public void tearDown() throws Exception {
        if (cloud != null) {
            cloud.stop();
        }
    }

    /**
     * Builds a delete action with a dialog manager, connectivity, both DAOs and a media store
     * helper, so it can prompt and then act on device files and on the DAO.
     */
    private DeleteAction deleteAction() {
        return new DeleteAction(activity, null, new DialogManager(), connectivity, demo, rig.mediaItemDao, rig.tagDao,
                new SortTypeDao(rig.db), null, new MediaStoreHelper(activity), null);
    }

    @Test
    public void deletingRemovesTheItemsFromTheDeviceAndTheDao() throws Exception {
        final MediaItem photo = rig.photo("a.jpg", 64, 48, 1000);
        final boolean[] deleted = {false};
        DeleteAction delete = deleteAction();
        delete.setActionListener(new DeleteAction.DeleteActionListener() {
            @Override
            public void onDeleteExecuted(boolean done) {
                deleted[0] = done;
            }
        });

        delete.execute(Collections.singletonList(photo));
        // execute only shows a confirmation dialog; nothing is deleted until its positive button
        // is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The listener flag is set when the action completes, so the assertions wait for it rather
        // than for the click.
        GalleryRig.await(() -> deleted[0]);

        assertFalse(new File(photo.getLocalPath()).exists());
        assertNull(rig.mediaItemDao.getItemById(photo.getObjectId()));
    }

    @Test
    @Config(application = ThorGalleryApplication.class)
    public void renamingACloudAlbumRenamesItInTheCloudAndTheDao() throws Exception {
        cloud = new CloudRig();
        String albumId = cloud.cloud.addAlbum("ALBUM", "Trip");
        // Syncs the cloud album into the rig's DAO so it can be looked up below as a tag by its
        // id.
        cloud.sync();
        Tag album = cloud.tagDao.getTagById(ObjectID.parseString(albumId));
        RenameAction rename = new RenameAction(activity, cloud.bean(Keys.DIALOG_MANAGER), cloud.tagDao, cloud.mediaItemDao,
                cloud.bean(Keys.NETWORK_CONNECTIVITY), cloud.bean(Keys.MEDIA_STORE_HELPER), cloud.restClient);

        rename.executeTags(Collections.singletonList(album));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Beach");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cloud side is awaited first, and the DAO label is awaited on its own afterwards.
        GalleryRig.await(() -> "Beach".equals(cloud.cloud.getAlbumName(albumId)));

        GalleryRig.await(() -> "Beach".equals(cloud.tagDao.getTagById(ObjectID.parseString(albumId)).getLabel()));
    }

    @Test
    public void sharingSendsTheItemsUrisToThePickedApp() throws Exception {
        MediaItem a = rig.photo("a.jpg", 64, 48, 2000);
        MediaItem b = rig.photo("b.jpg", 64, 48, 1000);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // Registers one activity that accepts a multi-item image send, which shows up as item 0 of
        // the app's picker dialog.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*"), mail);
        ShareMediaItemAction share = new ShareMediaItemAction(activity, new DialogManager(), connectivity, demo, null, null, null);

        share.execute(Arrays.asList(a, b));
        // Picking the entry leads to a started activity, which the test polls for.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        GalleryRig.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The stream extra holds file URIs in the same order as the items passed to execute.
        assertEquals(Arrays.asList(Uri.fromFile(new File(a.getLocalPath())), Uri.fromFile(new File(b.getLocalPath()))), uris);
    }

    @Test
    public void withNothingSelectedTheActionsDoNothing() throws Exception {
        // For an empty selection, canExecute must refuse, and execute must show no dialog and
        // start nothing.
        List<MediaItem> none = Collections.emptyList();
        DeleteAction delete = deleteAction();
        ShareToEmailAction email = new ShareToEmailAction(activity, connectivity, demo, null, null, null);
        assertFalse(delete.canExecute(none));
        assertFalse(email.canExecute(none));

        delete.execute(none);
        email.execute(none);
        // Flushes any main-thread work the execute calls may have posted before checking that
        // nothing appeared.
        GalleryRig.idleMain();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The DAO was empty from the start, so this confirms that the execute calls added nothing.
        assertTrue(rig.mediaItemDao.getAllItems().getMediaItems().isEmpty());
    }
}
