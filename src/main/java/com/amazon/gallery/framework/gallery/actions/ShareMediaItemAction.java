/*
 * Offers a chooser dialog of apps that can receive a share intent for the given media items, then
 * sends the intent, aimed at the picked app, to prepareItemsToShare. execute passes the
 * connectivity and demo-mode gates, builds the intent with getShareIntent, asks the package
 * manager which activities handle it, and drops those whose package is in filterPackages. It then
 * gives DialogManager an IntentListAdapter and a click listener, and that listener reuses the same
 * intent and item list to finish the share.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.photos.display.IntentListAdapter;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ShareMediaItemAction extends GenericShareAction {
    public static final String TAG = ShareMediaItemAction.class.getName();
    private final DialogManager dialogManager;
    /**
     * Package names whose activities are removed from the chooser; it starts empty.
     */
    private Set<String> filterPackages;

    public ShareMediaItemAction(Activity context, DialogManager dialogManager, NetworkConnectivity networkConnectivity, PhotosDemoManager photosDemoManager, ShareStore mediaItemShareStore, RestClient restClient, Profiler profiler) {
        super(context, networkConnectivity, photosDemoManager, R.string.adrive_gallery_common_dialog_send_single, mediaItemShareStore, restClient, profiler);
        this.filterPackages = new HashSet<>();
        this.dialogManager = dialogManager;
    }

    @Override
    public final void execute(final List<MediaItem> list) {
        // Local items can be shared without a network connection
        if (list.size() <= 0 || list.get(0).hasProperty(CommonMediaProperty.LOCAL)
                || !this.networkConnectivity.promptIfOffline(this.context)) {
            // Demo mode shows a warning and stops before any intent is built.
            if (this.photosDemoManager.isInDemoMode()) {
                this.photosDemoManager.showWarningForUnavailableAction(this.context);
                return;
            }
            Log.d("ShareMediaItemAction", "Executing Share MediaItems Action on a List<MediaItem>:");
            final Intent shareIntent = getShareIntent(list);
            final List<ResolveInfo> shareActivities = this.context.getPackageManager().queryIntentActivities(shareIntent, 0);
            final IntentListAdapter adapter = new IntentListAdapter(shareActivities, this.context);
            // Estimated list height, taken from the count of resolved activities before filtered
            // packages are removed.
            int listItemSize = shareActivities.size() * adapter.getListItemSize();
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int item) {
                    // The clicked position indexes the adapter, which yields the ResolveInfo for
                    // that row.
                    ResolveInfo resolveInfo = (ResolveInfo) adapter.getItem(item);
                    // Naming both package and activity makes the intent explicit, so only the
                    // chosen app receives it.
                    shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    ShareMediaItemAction.this.prepareItemsToShare(shareIntent, list);
                }
            };
            Iterator<ResolveInfo> it = shareActivities.iterator();
            while (it.hasNext()) {
                // Removing through the iterator lets entries be dropped during the walk.
                if (this.filterPackages.contains(it.next().activityInfo.packageName)) {
                    it.remove();
                }
            }
            // The title uses the multi-item string when more than one item is shared, for example
            // three, and the single-item string otherwise. The activity count and the no-apps text
            // go along so the dialog has text for when nothing can take the share.
            AlertDialog shareDialog = this.dialogManager.createDialog(this.context, this.context.getString(list.size() > 1 ? R.string.adrive_gallery_common_dialog_send_multi : R.string.adrive_gallery_common_dialog_send_single), shareActivities.size(), this.context.getString(R.string.adrive_gallery_common_no_apps_to_share), adapter, listener);
            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setCancelable(true);
            shareDialog.show();
            // Caps tall lists. With 5 activities at an item size of 48 the estimate is 240, which
            // is over 200, so the window height is fixed at 200 and the width wraps its content.
            if (listItemSize > 200) {
                shareDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 200);
            }
            shareDialog.getWindow().setGravity(Gravity.CENTER);
        }
    }
}
