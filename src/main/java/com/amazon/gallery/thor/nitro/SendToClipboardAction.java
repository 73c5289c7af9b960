/*
 * Copies a single media item to the device clipboard from the action bar. The clipboard manager is
 * fetched only when the clipboard capability is reported, and a null manager makes the action
 * invalid and not executable. execute runs the copy off the main thread in a SendToClipboardTask,
 * passing it the preparation helper and the disk store. For an item stored in the cloud, it first
 * asks the connectivity helper.
 */
package com.amazon.gallery.thor.nitro;

import android.app.Activity;
import android.os.AsyncTask;

import com.amazon.clipboard.AmazonClipBuilder;
import com.amazon.clipboard.AmazonClipboardManager;
import com.amazon.fireos.capability.Capability;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.actions.PrepareMediaItemsHelper;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.R;

import java.util.List;

public class SendToClipboardAction extends MediaItemAction {

    /**
     * Stays null on devices without the clipboard capability, and the checks below depend on that.
     */
    AmazonClipboardManager clipboardManager;
    PrepareMediaItemsHelper prepareHelper;
    private final DiskStore diskStore;

    public SendToClipboardAction(Activity activity, NetworkConnectivity networkConnectivity,
                               PhotosDemoManager demoManager, ShareStore shareStore,
                               RestClient restClient, DiskStore diskStore) {
        super(activity, networkConnectivity, demoManager, R.string.adrive_gallery_common_actionbar_copy);

        this.diskStore = diskStore;
        // Built once per action and handed to each task, where only cloud items use it.
        prepareHelper = new PrepareMediaItemsHelper(activity, NetworkExecutor.getInstance(), restClient, shareStore);

        if (Capability.isFeatureAvailable("AMAZON_CLIPBOARD")) {
            clipboardManager = (AmazonClipboardManager) activity.getSystemService("amzClipboard");
        }
    }

    @Override
    public boolean isValid(MediaItemDrawable mediaItemDrawable) {
        return clipboardManager != null;
    }

    @Override
    protected boolean isValid(Tag tag) {
        return false;
    }

    @Override
    protected String getMenuItemLabel(MediaItemDrawable mediaItemDrawable) {
        return context.getString(R.string.adrive_gallery_common_actionbar_copy,
                mediaItemDrawable.getMediaItem().getName());
    }

    /**
     * super.canExecute is consulted last, so it runs only for a one-item list with a manager
     * present.
     */
    @Override
    public boolean canExecute(List<MediaItem> items) {
        // Only a single image can be copied
        return clipboardManager != null && items.size() == 1 && super.canExecute(items);
    }

    @Override
    public void execute(List<MediaItem> items) {
        // Local items are copied at once; a cloud item is copied only when promptIfOffline returns
        // false.
        if (!MediaItemUtil.isCloudMediaItem(items.get(0)) || !networkConnectivity.promptIfOffline(context)) {
            // Session id 0 and the copy-button gesture are fixed here; the thread pool executor
            // lets this task run alongside other AsyncTasks instead of queuing behind them on the
            // serial executor.
            new SendToClipboardTask(clipboardManager, 0, items.get(0),
                    prepareHelper, diskStore, AmazonClipBuilder.GestureType.COPY_BUTTON).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
