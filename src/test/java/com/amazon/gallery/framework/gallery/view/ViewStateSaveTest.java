/*
 * Saves a view manager's state into a Bundle and restores it into a new view manager on the same
 * rig. The first test checks the single-view item, dropped once an account is added. The second
 * checks the selection. Each manager is destroyed once its part is done, so only the Bundle
 * carries state from one to the next.
 */
package com.amazon.gallery.framework.gallery.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.utils.persist.BundleReaderWriterImpl;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.model.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewStateSaveTest {
    private final GalleryRig rig = new GalleryRig();

    /**
     * Taps the cell at grid index 1, the second newest photo, waits for single view, then saves
     * the state and destroys the view.
     */
    private Bundle saveInSingleView(MediaItem item) throws Exception {
        ViewRig view = new ViewRig(rig);
        Layout grid = view.awaitLayout(LayoutType.GRID);
        float[] point = ViewRig.centerOf(grid, 1);
        view.viewManager.getController().onTap(point[0], point[1]);
        view.awaitLayout(LayoutType.SINGLE);
        Bundle bundle = new Bundle();
        // The state is written into the bundle through the reader-writer.
        view.viewManager.save(new BundleReaderWriterImpl(bundle));
        view.viewManager.onDestroy();
        return bundle;
    }

    /**
     * Restores into a new view and reads its descriptor straight after restore, before destroying
     * it.
     */
    private ViewDescriptor restore(Bundle bundle) {
        ViewRig view = new ViewRig(rig);
        view.viewManager.restore(new BundleReaderWriterImpl(bundle));
        ViewDescriptor descriptor = view.viewManager.getViewDescriptor();
        view.viewManager.onDestroy();
        return descriptor;
    }

    @Test
    public void theSingleViewItemIsRestoredOnlyForTheAccountItWasSavedFor() throws Exception {
        rig.photo("a.jpg", 64, 48, 3000);
        MediaItem b = rig.photo("b.jpg", 64, 48, 2000);
        Bundle saved = saveInSingleView(b);

        // No account at save and none at restore, so the saved item, b, comes back.
        assertEquals(b.getObjectId(), restore(saved).mediaItem);

        // Saved with no account, restored once someone signed in: the saved view is dropped.
        AccountManager.get(rig.context).addAccountExplicitly(new Account("customer@example.com", "com.amazon.account"),
                null, null);
        assertNull(restore(saved).mediaItem);
    }

    @Test
    public void theSelectedItemsAreRestored() throws Exception {
        MediaItem a = rig.photo("a.jpg", 64, 48, 3000);
        rig.photo("b.jpg", 64, 48, 2000);
        ViewRig view = new ViewRig(rig);
        // The item is selected by adding it to the multi-select set directly, with no tap.
        view.multiSelect.selectedItems.add(a);
        Bundle bundle = new Bundle();
        view.viewManager.save(new BundleReaderWriterImpl(bundle));
        view.viewManager.onDestroy();

        view = new ViewRig(rig);
        view.viewManager.restore(new BundleReaderWriterImpl(bundle));
        // The restored item is compared by object id.
        assertEquals(1, view.viewManager.getSelectedItems().size());
        assertEquals(a.getObjectId(), view.viewManager.getSelectedItems().get(0).getObjectId());
        view.viewManager.onDestroy();
    }
}
