/*
 * Starts editing one still photo. execute picks the edit type from where the item lives, then
 * fetches or locates a source file inside a blocking spinner dialog. The dialog's post-execute
 * task builds the output path and hands both files to launchAviary with the request code for that
 * type. getNitroEditedName and getOriginalFilePath are inverse naming rules, so an edit file's
 * path leads back to the photo beside it. A one-element array carries the source file from the
 * dialog's task to its post-execute task.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.net.Uri;

import com.amazon.gallery.foundation.utils.async.BlockingSpinnerDialog;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.media.EditType;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.photos.R;

import java.io.File;
import java.util.List;

/**
 * Opens the photo editor on one photo. The edit comes back to the activity under a request code
 * that tells where the photo lives: 156 on the device, 155 in the cloud, 157 both.
 */
public class EditMediaItemAction extends MediaItemAction {
    private static final String TAG = EditMediaItemAction.class.getName();
    /**
     * getOriginalFilePath strips exactly these two strings, so they must stay in step with
     * getNitroEditedName.
     */
    private static final String EDITED_SUFFIX = "_edited.jpg";
    private static final String CLOUD_PREFIX = "cloud_";

    private final LaunchAviary launchAviary;
    private final ShareStore shareStore;

    public EditMediaItemAction(Activity context, ViewManager viewManager, NetworkConnectivity networkConnectivity,
            PhotosDemoManager photosDemoManager, LaunchAviary launchAviary, ShareStore shareStore, DiskStore diskStore,
            NetworkStore networkStore) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_action_edit);
        this.launchAviary = launchAviary;
        this.shareStore = shareStore;
    }

    /**
     * The name of an edit of the item: the item's name with an edit suffix, marked when the item
     * is not only on the device.
     */
    public static String getNitroEditedName(MediaItem mediaItem, boolean isLocal) {
        // For an item named IMG.jpg that is not device-only this gives cloud_IMG.jpg_edited.jpg;
        // for a device-only one it gives IMG.jpg_edited.jpg.
        return (isLocal ? "" : CLOUD_PREFIX) + mediaItem.getName() + EDITED_SUFFIX;
    }

    /**
     * The path of the photo an edit file was made from, beside the edit.
     */
    public static String getOriginalFilePath(String editFilePath) {
        // Strips the suffix first, then the prefix, undoing getNitroEditedName:
        // /x/cloud_IMG.jpg_edited.jpg becomes /x/IMG.jpg, and a name missing either mark still
        // loses the other.
        final File edit = new File(editFilePath);
        String name = edit.getName();
        if (name.endsWith(EDITED_SUFFIX)) {
            name = name.substring(0, name.length() - EDITED_SUFFIX.length());
        }
        if (name.startsWith(CLOUD_PREFIX)) {
            name = name.substring(CLOUD_PREFIX.length());
        }
        // A bare file name has a null parent, and File then takes the name alone, so
        // edit.jpg_edited.jpg gives edit.jpg.
        return new File(edit.getParentFile(), name).getPath();
    }

    /**
     * An item on both the device and the cloud is UNIFIED; an item that is on neither falls
     * through to CLOUD.
     */
    static EditType getEditType(MediaItem mediaItem) {
        final boolean local = MediaItemUtil.isLocalMediaItem(mediaItem);
        final boolean cloud = MediaItemUtil.isCloudMediaItem(mediaItem);
        return local && cloud ? EditType.UNIFIED : local ? EditType.LOCAL : EditType.CLOUD;
    }

    /**
     * Still photos only: no videos, animated GIFs or lenticular photos.
     */
    @Override
    protected final boolean isValid(MediaItem mediaItem) {
        return mediaItem != null && mediaItem.getType() == MediaType.PHOTO
                && !"image/gif".equals(mediaItem.getMIMEType()) && mediaItem.getGroupType() != GroupType.LENTICULAR;
    }

    @Override
    public final boolean canExecute(List<MediaItem> selection) {
        // Editing takes exactly one item; the base check then tests that item with isValid.
        return selection != null && selection.size() == 1 && super.canExecute(selection);
    }

    @Override
    public final void execute(List<MediaItem> mediaItems) {
        if (!canExecute(mediaItems)) {
            return;
        }
        final MediaItem mediaItem = mediaItems.get(0);
        final EditType editType = getEditType(mediaItem);
        // Only a cloud-only photo needs the network, since its file must be fetched; local and
        // unified photos open offline.
        if (editType == EditType.CLOUD && networkConnectivity.promptIfOffline(context)) {
            return;
        }
        if (photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(context);
            return;
        }
        // Written in the dialog's task and read in its post-execute task, since a plain local
        // could not be assigned from inside the inner class.
        final File[] source = new File[1];
        final BlockingSpinnerDialog dialog = new BlockingSpinnerDialog(context, new Runnable() {
            @Override
            public void run() {
                // A cloud photo is fetched through the share store as a full-size JPG; any other
                // photo opens from its local path.
                source[0] = editType == EditType.CLOUD
                        ? shareStore.prepareMediaItemForSharing(mediaItem, mediaItem.getWidth(), mediaItem.getHeight(),
                                Asset.AssetType.JPG)
                        : new File(mediaItem.getLocalPath());
            }
        });
        dialog.setPostExecuteTask(new Runnable() {
            @Override
            public void run() {
                // A failed fetch, or a local path whose file is gone, ends the action with only a
                // log line.
                if (source[0] == null || !source[0].exists()) {
                    GLogger.w(TAG, "No file to edit for %s", mediaItem.getObjectId());
                    return;
                }
                // A cloud edit goes to the share store's directory; every other edit is written
                // beside its source photo.
                final File outputDir = editType == EditType.CLOUD ? shareStore.getSharedDirectory()
                        : source[0].getParentFile();
                // UNIFIED items are not LOCAL here, so their edit names also get the cloud prefix.
                final File output = new File(outputDir, getNitroEditedName(mediaItem, editType == EditType.LOCAL));
                launchAviary.launch(context, Uri.fromFile(source[0]), output, getRequestCode(editType));
            }
        });
        dialog.execute();
    }

    /**
     * The default branch returns 155, which covers CLOUD and any other type.
     */
    private static int getRequestCode(EditType editType) {
        switch (editType) {
            case LOCAL:
                return 156;
            case UNIFIED:
                return 157;
            default:
                return 155;
        }
    }
}
