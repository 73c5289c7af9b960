/*
 * Starts the launcher activity through StartRig over a fake media store with three entries: two
 * under the rig's camera folder and one in a download folder. The tests then check the initial
 * item order, the left panel's entries, switching collections from the panel, the hand-off to the
 * folder list screen, and how a sort change is applied and stored. setUp runs before every test,
 * so each test gets a fresh rig and launcher. Because items load asynchronously, each test first
 * waits for the view manager to hold all three items before acting on the panel or the sort.
 */
package com.amazon.gallery.thor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.widget.SidePanelLayout;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.thor.app.activity.ThorCollectionListActivity;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.photos.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: the gallery of the device's items under the left panel, which switches what it
 * shows, and the sort order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class LauncherTest {
    private StartRig rig;
    private ThorLauncherActivity launcher;
    private ViewManager viewManager;

    @Before
    public void setUp() throws Exception {
        rig = new StartRig();
        // The first argument becomes the item id that ids() reads back. Ids 1 and 2 sit in the
        // camera folder and are the only entries Camera Roll keeps.
        rig.mediaStore.add(1, rig.camera + "/a.jpg", 1000L, 1, 7, null);
        // The only video entry, and the one item left when the panel switches to Videos.
        rig.mediaStore.add(2, rig.camera + "/b.mp4", 3000L, 3, 7, 3000L);
        // Outside the camera folder, so it appears under All Photos only.
        rig.mediaStore.add(3, "/sdcard/Download/c.jpg", 2000L, 2, 8, null);
        launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        viewManager = StartRig.viewManager(launcher);
    }

    /**
     * Maps items to the low bits of their object ids, which carry the media store ids given in
     * setUp, so orders can be compared as plain numbers such as 2, 3, 1.
     */
    private static List<Long> ids(List<MediaItem> items) {
        List<Long> ids = new ArrayList<Long>();
        for (MediaItem item : items) {
            ids.add(item.getObjectId().getLeastSignificantBits());
        }
        return ids;
    }

    @Test
    public void theLauncherOpensOnTheDevicesItemsWithTheLeftPanel() throws Exception {
        // Default order on start: id 2, then 3, then 1.
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(StartRig.awaitItems(viewManager, 3)));
        SidePanelLayout sidePanel = (SidePanelLayout) launcher.findViewById(R.id.sidePanelLayout);
        // Every child of the left panel's content is cast to TextView. A non-text child would
        // throw here rather than be skipped.
        ViewGroupEntries entries = new ViewGroupEntries((android.view.ViewGroup) sidePanel.getLeftPanel().getContent());
        // containsAll ignores extra entries and order. The failure message prints the titles
        // actually found.
        assertTrue(entries.titles.toString(), entries.titles.containsAll(Arrays.asList("All Photos", "Videos", "Camera Roll",
                "Device Folders", "Settings")));

        // Three seconds on, the WhisperPlay panel is set up on the launcher's own views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The preceding idle moves the main looper's clock four seconds, past the three-second
        // delay. The await then polls until the inflated container exists.
        GalleryRig.await(() -> launcher.findViewById(R.id.whisper_play_container_inflatedId) != null);
    }

    @Test
    public void thePanelSwitchesBetweenPhotosVideosAndCameraRollAndOpensTheFolders() throws Exception {
        // Waiting for the first load keeps it from racing the panel switch.
        StartRig.awaitItems(viewManager, 3);
        StartRig.clickPanelEntry(launcher, "Videos");
        assertEquals(Arrays.asList(2L), ids(StartRig.awaitItems(viewManager, 1)));
        assertEquals(MediaType.VIDEO, viewManager.getViewDescriptor().mediaType);

        StartRig.clickPanelEntry(launcher, "Camera Roll");
        // Camera Roll keeps the two camera-folder entries, newest first, and drops id 3.
        assertEquals(Arrays.asList(2L, 1L), ids(StartRig.awaitItems(viewManager, 2)));

        // Returning to All Photos brings back all three items.
        StartRig.clickPanelEntry(launcher, "All Photos");
        StartRig.awaitItems(viewManager, 3);

        StartRig.clickPanelEntry(launcher, "Device Folders");
        // Device Folders does not change the view. It starts the collection list screen for
        // local-folder tags and finishes the launcher.
        Intent folders = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ThorCollectionListActivity.class.getName(), folders.getComponent().getClassName());
        assertEquals(TagType.LOCAL_FOLDER.toString(), folders.getStringExtra("tagType"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aNewSortOrderReordersTheViewAndIsSaved() throws Exception {
        StartRig.awaitItems(viewManager, 3);
        // Passes the menu item id the sort menu would send.
        launcher.onSortingChanged(R.id.sort_photos_by_date_oldest);

        StartRig.awaitItems(viewManager, 3);
        assertEquals(MediaItemSortType.DATE_TAKEN_ASC, viewManager.getViewDescriptor().mediaItemSortType);
        // The new order is stored in the sort preference DAO under the "all" id, so it applies to
        // the launcher's main view.
        assertEquals(MediaItemSortType.DATE_TAKEN_ASC, rig.app.getBeanFactory().getBean(Keys.SORT_PREFERENCE_DAO).getSortTypeById("all"));
    }

    /**
     * Reads the title of each child of a panel, in child order.
     */
    private static final class ViewGroupEntries {
        final List<String> titles = new ArrayList<String>();

        ViewGroupEntries(android.view.ViewGroup pane) {
            for (int i = 0; i < pane.getChildCount(); i++) {
                titles.add(((TextView) pane.getChildAt(i)).getText().toString());
            }
        }
    }
}
