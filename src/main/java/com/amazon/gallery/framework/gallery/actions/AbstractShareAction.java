/*
 * Builds a send intent from the items' count and types, then prepares the items' files through
 * PrepareMediaItemsHelper behind a blocking spinner. Afterwards it fills the intent's stream extra
 * with the resulting URIs, starts it, runs the post-share action and posts ActionCompleteEvent.
 * The intent passed to prepareItemsToShare should come from getShareIntent for the same items,
 * because share picks one URI or a list by the intent's action.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.async.BlockingSpinnerDialog;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends media items to another app: a send intent of the items' type, which gets the items' URIs
 * once their files are prepared.
 */
public abstract class AbstractShareAction extends MediaItemAction {
    private static final String TAG = AbstractShareAction.class.getName();

    protected final ShareStore shareStore;
    protected final RestClient restClient;
    protected final PrepareMediaItemsHelper prepareHelper;
    private Runnable postShareAction;

    public AbstractShareAction(Activity context, NetworkConnectivity networkConnectivity,
            PhotosDemoManager photosDemoManager, int resourceLabelId, ShareStore shareStore, RestClient restClient,
            Profiler profiler) {
        super(context, networkConnectivity, photosDemoManager, resourceLabelId);
        this.shareStore = shareStore;
        this.restClient = restClient;
        // The helper uses the shared network executor and the same rest client and share store
        // that subclasses see.
        this.prepareHelper = new PrepareMediaItemsHelper(context, NetworkExecutor.getInstance(), restClient, shareStore);
        // A null profiler leaves the profiler unchanged.
        if (profiler != null) {
            setProfiler(profiler);
        }
    }

    /**
     * @param postShareAction run once the items were handed to the other app
     */
    public final void setPostShareAction(Runnable postShareAction) {
        // It runs only after the activity has started; it does not run when no URIs were prepared
        // or no app takes the intent.
        this.postShareAction = postShareAction;
    }

    /**
     * A send intent for the items: one item is sent, several are sent together.
     */
    protected final Intent getShareIntent(List<MediaItem> mediaItems) {
        // The count fixes the action here: two items give SEND_MULTIPLE even if only one is
        // prepared later, and the list then holds one URI.
        final Intent shareIntent = new Intent(mediaItems.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        shareIntent.setType(getMIMEType(mediaItems));
        // The read grant lets the receiving app open the URIs that the helper produced.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return shareIntent;
    }

    /**
     * @return image/* for photos only, video/* for videos only, else any type
     */
    protected final String getMIMEType(List<MediaItem> mediaItems) {
        boolean photos = false;
        boolean videos = false;
        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem.getType() == MediaType.VIDEO) {
                videos = true;
            } else {
                photos = true;
            }
        }
        return photos && videos ? "*/*" : videos ? "video/*" : "image/*";
    }

    /**
     * Prepares the items' files off the main thread, puts their URIs in the intent and starts it.
     * The selection is then done with.
     */
    protected final void prepareItemsToShare(final Intent shareIntent, final List<MediaItem> mediaItems) {
        // An empty selection does nothing: no dialog, no intent and no completion event.
        if (mediaItems.isEmpty()) {
            return;
        }
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        final BlockingSpinnerDialog dialog = new BlockingSpinnerDialog(context, new Runnable() {
            @Override
            public void run() {
                // The helper gets a copy of the list, so later changes to the caller's list don't
                // affect preparation. uris is filled here and read only by the post-execute task.
                uris.addAll(prepareHelper.prepareItems(new ArrayList<MediaItem>(mediaItems)));
            }
        });
        dialog.setPostExecuteTask(new Runnable() {
            @Override
            public void run() {
                share(shareIntent, uris);
            }
        });
        dialog.execute();
    }

    private void share(Intent shareIntent, ArrayList<Uri> uris) {
        // Items that couldn't be prepared are simply absent. Only when none were prepared does the
        // share stop, and then no completion event is posted.
        if (uris.isEmpty()) {
            GLogger.w(TAG, "None of the items could be prepared to share");
            return;
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(shareIntent.getAction())) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        try {
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            GLogger.ex(TAG, "No app takes the items", e);
            // When no app handles the intent, the post-share action and the completion event are
            // skipped.
            return;
        }
        if (postShareAction != null) {
            postShareAction.run();
        }
        GlobalMessagingBus.post(new ActionCompleteEvent());
    }
}
