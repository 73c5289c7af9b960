/*
 * Drives whole screens of the app under Robolectric through StartRig, each test starting from a
 * fresh rig whose media store holds two records: a.jpg in bucket 7 at 1000 ms and b.jpg in bucket
 * 8 at 2000 ms. Tests add painted photos with rig.photo and run the media-store sync bean so the
 * app's own store sees them. They then start activities from intents and check what those screens
 * display, start or save. Preferences, secure settings, accounts and system features are set
 * before a screen starts, because the screens read them while being set up.
 */
package com.amazon.gallery.thor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.widget.ViewHolder;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.cms.CMSContainer;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.thor.app.activity.FreetimeAutosaveSettings;
import com.amazon.gallery.thor.app.activity.ThorCollectionListActivity;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.gallery.thor.app.activity.ThorSettingsActivity;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.gallery.thor.ftue.ThorFTUEActivity;
import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.kindle.cms.api.PhotoAlbumItem;
import com.amazon.photos.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The collection list, the launcher's carousel, the settings, FreeTime's auto-save settings, the
 * first run and the parental-control gate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class ScreensTest {
    /**
     * The launcher URI that CMSApi keys its carousel and item lookups on; both lookups below are
     * read under it.
     */
    private static final Uri LIBRARY = PhotoAlbumItem.getLibraryUri();
    /**
     * A new rig per test.
     */
    private StartRig rig;

    @Before
    public void setUp() {
        // The rig marks the first run as done, so launchers started here skip the welcome flow
        // unless a test clears the flag.
        rig = new StartRig();
        // Ids 1 and 2 are the record ids later tests address; the fourth argument matches the
        // seconds value rig.photo derives (1000 ms gives 1), and 7 and 8 are the bucket ids that
        // group records into folders.
        rig.mediaStore.add(1, rig.camera + "/a.jpg", 1000L, 1, 7, null);
        rig.mediaStore.add(2, "/sdcard/Download/b.jpg", 2000L, 2, 8, null);
    }

    /**
     * Adds an account so the settings switches act directly instead of starting the sign-in action
     * that withoutAnAccountTheSwitchAsksToSignIn expects.
     */
    private void signIn() {
        AccountManager.get(rig.app).addAccountExplicitly(new Account("customer@example.com", "com.amazon.account"), null, null);
    }

    /**
     * Compares two colours by the summed absolute difference of their red, green and blue
     * channels, ignoring alpha, so JPEG noise passes: pixel (250, 4, 3) against pure red (255, 0,
     * 0) sums to 5 + 4 + 3 = 12, under 24, and counts as red.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
    }

    /**
     * False while the view has no drawable or a non-bitmap drawable, so a polling caller keeps
     * waiting until the cover is decoded and set; only the center pixel is sampled.
     */
    private static boolean shows(ImageView view, int color) {
        Drawable image = view.getDrawable();
        Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
        return bitmap != null && near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), color);
    }

    @Test
    public void theCollectionListShowsEachFoldersNewestPhotoAndOpensAFolderInTheLauncher() throws Exception {
        // The public downloads directory, so d.jpg is written to a folder apart from the camera
        // folder.
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // c.jpg (3000 ms) is newer than a.jpg (1000 ms) in bucket 7, and d.jpg (4000 ms) is newer
        // than b.jpg (2000 ms) in bucket 8, so each folder's cover must be its painted photo: red
        // for Camera, blue for the other.
        rig.photo(3, rig.camera + "/c.jpg", 3000L, 7, Color.RED);
        rig.photo(4, downloads + "/d.jpg", 4000L, 8, Color.BLUE);
        // Copies the media store into the app's own store; without it the folder list has nothing
        // to show.
        rig.app.getBeanFactory().getBean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStore();
        ThorCollectionListActivity folders = rig.start(ThorCollectionListActivity.class,
                new Intent().putExtra("tagType", TagType.LOCAL_FOLDER.toString())).get();
        GridView grid = (GridView) folders.findViewById(R.id.gridView);
        // Two buckets give two folders, whatever the four photos.
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Covers load asynchronously, so each is polled; the expected colour is chosen from
            // the tag's label because the adapter's order is not assumed.
            ImageView cover = ((ViewHolder) grid.getChildAt(i).getTag()).imageView;
            int color = ((Tag) grid.getAdapter().getItem(i)).getLabel().equals("Camera") ? Color.RED : Color.BLUE;
            GalleryRig.await(() -> shows(cover, color));
        }
        // Kept to check that the launcher opens exactly the clicked folder.
        Tag folder = (Tag) grid.getAdapter().getItem(0);

        // The click must start the launcher rather than open the folder in place; Robolectric only
        // records the intent, so the test starts it by hand.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent open = shadowOf(folders).getNextStartedActivity();
        assertEquals(ThorLauncherActivity.class.getName(), open.getComponent().getClassName());
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, open).get();
        // Each folder holds two records, so the launcher must reach two items before its
        // descriptor is checked.
        StartRig.awaitItems(StartRig.viewManager(launcher), 2);
        assertEquals(folder, StartRig.viewManager(launcher).getViewDescriptor().getTag());
    }

    /** Under native graphics, which draw the cover into the frame's window. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLaunchersCarouselShowsAllPhotosByItsCover() throws Exception {
        // Both are in bucket 7; c.jpg at 3000 ms is the newest of the three camera records, so the
        // rendered all-photos cover must be red.
        rig.photo(3, rig.camera + "/c.jpg", 3000L, 7, Color.RED);
        rig.photo(4, rig.camera + "/d.jpg", 2500L, 7, Color.BLUE);
        rig.app.getBeanFactory().getBean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStore();
        // The launcher API's carousel, items and rendered image appear asynchronously, so all
        // three are polled together before any is read.
        CMSApi launcher = CMSApi.instance(rig.app);
        String allPhotos = CMSContainer.ALL_PHOTOS.getCMSObjectId().toString();
        // Where the all-photos cover image is expected: under the app's files directory, named
        // after the container's object id.
        File image = new File(rig.app.getFilesDir(), "cms/" + allPhotos + "_full.png");
        GalleryRig.await(() -> launcher.getCarousel(LIBRARY).contains(allPhotos) && launcher.getItems(LIBRARY).containsKey(allPhotos)
                && image.exists());
        // The item's thumbnail must point at that exact file.
        assertEquals(image.getPath(), launcher.getItems(LIBRARY).get(allPhotos).getThumbnail().getFullImagePath());
        // The newest photo, c.jpg, in the frame's window.
        Bitmap full = BitmapFactory.decodeFile(image.getPath());
        GalleryRig.assertColor(Color.RED, full.getPixel(full.getWidth() / 2, full.getHeight() / 2));
    }

    /**
     * Finds the preference's row by identity in the screen's adapter and clicks it as a user
     * would, which runs the preference's own click handling; a preference without a row fails the
     * test, naming its key.
     */
    private static void click(ListView list, Preference preference) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("No row for " + preference.getKey());
    }

    @Test
    public void theMobileNetworkSettingShowsOnlyWithTelephonyAndIsSavedWithTheAutoSaveSwitches() {
        signIn();
        // Without the telephony feature, the mobile network preference is never added.
        assertNull(rig.start(ThorSettingsActivity.class, new Intent()).get().findPreference("wan_allowed_key"));

        // The feature is read when the screen builds its preferences, so it is set before the
        // second start.
        shadowOf(rig.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ThorSettingsActivity settings = rig.start(ThorSettingsActivity.class, new Intent()).get();
        // The photo switch is turned on before the mobile network one.
        click(settings.getListView(), settings.findPreference("auto_upload_photos_key"));
        click(settings.getListView(), settings.findPreference("wan_allowed_key"));

        assertTrue(PreferenceManager.getDefaultSharedPreferences(rig.app).getBoolean("auto_upload_photos_key", false));
        // Only the clicked switches are saved; the video switch keeps its default false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(rig.app).getBoolean("auto_upload_videos_key", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(rig.app).getBoolean("wan_allowed_key", false));
        // The folder settings entry is expected to be enabled once photo auto-save is on.
        assertTrue(settings.findPreference("folder_settings_button").isEnabled());
    }

    @Test
    public void withoutAnAccountTheSwitchAsksToSignIn() {
        // No signIn call, so no account exists.
        ThorSettingsActivity settings = rig.start(ThorSettingsActivity.class, new Intent()).get();
        click(settings.getListView(), settings.findPreference("auto_upload_photos_key"));

        // The click starts the sign-in action instead of flipping the switch, and nothing is
        // written.
        assertEquals("com.amazon.dcp.sso.AddAccount", shadowOf(settings).getNextStartedActivity().getAction());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(rig.app).getBoolean("auto_upload_photos_key", false));
    }

    @Test
    public void aParentsChoiceOfChildProfilesIsSaved() {
        // The shadow user manager lists user 10, and the secure setting keyed by that id marks it
        // as a child, so it gets a row on the screen.
        UserManager users = (UserManager) rig.app.getSystemService(Context.USER_SERVICE);
        shadowOf(users).addUser(10, "Kid", 0);
        Settings.Secure.putString(rig.app.getContentResolver(), "USER_ROLE@10", "CHILD");
        FreetimeAutosaveSettings screen = rig.start(FreetimeAutosaveSettings.class, new Intent()).get();
        ListView profiles = (ListView) screen.findViewById(R.id.folder_list);
        // Only the child profile is listed; the device's own user is not.
        assertEquals(1, profiles.getAdapter().getCount());

        View row = profiles.getAdapter().getView(0, null, profiles);
        profiles.performItemClick(row, 0, 0);

        // The click is saved under user id 10, the same id given to addUser.
        assertTrue(rig.app.getBeanFactory().getBean(AppKeys.THOR_FREE_TIME).isAutoSaved(10));
    }

    @Test
    public void theWelcomeFlowShowsOnceAndTheEmptyLibraryOpensEmpty() throws Exception {
        // An empty media store, so the library must open with zero items.
        rig.mediaStore.remove(1);
        rig.mediaStore.remove(2);
        // Clears the flag the rig set, so the launcher starts the first-run activity.
        rig.firstRunDone(false);
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        Intent firstRun = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ThorFTUEActivity.class.getName(), firstRun.getComponent().getClassName());

        ThorFTUEActivity welcome = rig.start(ThorFTUEActivity.class, firstRun).get();
        View page = welcome.findViewById(R.id.ftue_welcome_layout);
        assertEquals(View.VISIBLE, page.getVisibility());
        page.findViewById(R.id.ftue_x_mark).performClick();
        // The close click posts work to the main looper; idling it lets the activity finish.
        GalleryRig.idleMain();
        assertTrue(welcome.isFinishing());

        // The flag is not reset here, so this launch sees the state the welcome flow left behind:
        // no first-run activity and an empty library.
        ThorLauncherActivity again = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        assertNull(shadowOf(again).getNextStartedActivity());
        StartRig.awaitItems(StartRig.viewManager(again), 0);
    }

    @Test
    public void withThePinOnTheLauncherAsksForItAndShowsNothing() throws Exception {
        // The parental-control PIN setting is turned on before the launcher reads it at start.
        Settings.Secure.putInt(rig.app.getContentResolver(), "parental_controls_pin_on", 1);
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();

        // The access check is started for a result, names the library it guards in an extra, and
        // the launcher finishes at once.
        Intent check = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("com.lab126.settings.CHECK_ACCESS", check.getAction());
        assertEquals("content.gallery", check.getStringExtra("com.lab126.settings.PERMISSION_LIBRARY_NAME"));
        assertTrue(launcher.isFinishing());
        // Gives any background load time to run before the main looper is idled, so an empty item
        // store means nothing was loaded, not only that loading had not finished yet.
        Thread.sleep(200);
        GalleryRig.idleMain();
        assertTrue(rig.app.getBeanFactory().getBean(Keys.MEDIA_ITEM_DAO).getAllItems().getMediaItems().isEmpty());
    }
}
