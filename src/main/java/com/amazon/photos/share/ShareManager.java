package com.amazon.photos.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.ContentManager;
import com.amazon.photos.provider.ErrorCode;
import com.amazon.photos.provider.SharedImageStore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ShareManager class to set up the call backs and objects
 */
public class ShareManager {
    private static final String EMAIL_APP_PACKAGE_NAME = "com.android.email";
    private final static String TAG = "ShareManager";

    /**
     * Instance of ShareManager object
     */
    private static ShareManager instance = null;

    /**
     * A set contains all the shared files tasks
     */
    private final Set<DownloadSharedFilesTask> taskList = new HashSet<>();

    /**
     * The callback that receives the sharing result
     */
    private final SharingCallBack activityCallback;

    /**
     * A handler to report back the task progress
     */
    private Handler handler;

    /**
     * a ShareManager constructor to save the arguments
     * @param activityCallback: A call back to report the sharing result or error
     */
    private ShareManager(final SharingCallBack activityCallback) {
        this.activityCallback = activityCallback;
    }

    /**
     * To be called by client to initialize the  share manager
     * @param callBack: A call back to report the sharing result or error
     */
    public static void initialize(final SharingCallBack callBack) {
        // This replaces any existing instance. Tasks started by the old instance still report to
        // the old callback.
        ShareManager.instance = new ShareManager(callBack);
    }

    /**
     * To access the current ShareManager instance
     * @return ShareManager instance
     */
    public static ShareManager getInstance() {
        // Null before initialize and after onDestroy.
        return ShareManager.instance;
    }

    /**
     *  To be called on destroy to release the share manager instance
     */
    public static void onDestroy() {
        if (ShareManager.instance != null) {
            ShareManager.instance = null;
        }
    }

    /**
     * A method to share a set of items of certain share code (email or other apps)
     * @param shareCode: The share code tells what is to be done with the finished intent
     * @param shareItems: The Items to be shared with sharecode. Only photos are shared
     */
    public void shareItems(final ShareCode shareCode, final Collection<? extends Metadata> shareItems) {
        // Only one share runs at a time. A request made while a task is listed is dropped
        // silently. The entry is removed in onPostExecute or cancelCurrentShare.
        if (taskList.isEmpty()) {
            final DownloadSharedFilesTask task = new DownloadSharedFilesTask(shareItems, shareCode);
            taskList.add(task);
            task.execute();
        }
    }

    /**
     * To be called to check if email is accessible by the device
     */
    public static boolean isEmailConfigured() {
        final Context context = GlobalScope.getInstance().createContext();
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.setPackage(ShareManager.EMAIL_APP_PACKAGE_NAME);
        // Email counts as configured only when the com.android.email package resolves a
        // multi-image send.
        final List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
        return !appList.isEmpty();
    }

    /**
     * Returns an intent that launches the email app
     */
    @NonNull
    public static Intent getEmailAppIntent() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(EMAIL_APP_PACKAGE_NAME);
        return intent;
    }

    /**
     * To be called by the client in order to cancel current share download task 
     */
    public void cancelCurrentShare() {
        Log.i(ShareManager.TAG, "User Cancelled current share Operation");
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this clear is what
        // lets the next shareItems start.
        for (final DownloadSharedFilesTask t : taskList) {
            t.cancel(true);
        }
        taskList.clear();
    }

    /**
     * A getter to the calling client handler
     * @return handler: A handler to get back to the client and report the task progress
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * A setter to the calling client handler
     * @param handler: A handler to the calling client to report the task progress
     */
    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    /**
     * An asynchronous task to do the lengthy bitmap copy and the intent arrangement
     */
    class DownloadSharedFilesTask extends AsyncTask<Void, Integer, Intent> {

        private final static String ANDROID_EMAIL_APP_PACKAGE_NAME = "com.android.email";

        /**
         * A flag to raise in case any of the bitmap copy failed
         */
        boolean failure = false;
        /**
         * A set of items to be copied to Intent
         */
        final Collection<? extends Metadata> metadataSet;
        /**
         * shareCode: A user direction for the intent
         */
        final ShareCode shareCode;

        ErrorCode errorCode;

        /**
         * A Task constructor
         * @param metadataSet: The set of photos or albums that will be copied and delivered to shareCode
         * @param shareCode: A unique object holding the user Destination task
         */
        DownloadSharedFilesTask(final Collection<? extends Metadata> metadataSet, final ShareCode shareCode) {
            this.metadataSet = metadataSet;
            this.shareCode = shareCode;
        }

        /**
         * This method prepare the intent for the shareCode and returns it to the onPostExecute in ui thread
         * @param params: null
         * @return intent: The return intent will be based on the shareCode. But in case of failure the intent will be null
         */
        @CheckForNull
        @Override
        protected Intent doInBackground(final Void... params) {
            // No email app gives null with failure still false, so onPostExecute falls back to
            // launching the email app.
            if (shareCode == ShareCode.SHARE_VIA_EMAIL && !ShareManager.isEmailConfigured()) {
                return null;
            }
            int currentCounter = 0;
            final ArrayList<Uri> sharedImagesList = new ArrayList<>();
            final ContentManager contentManager = GlobalScope.getInstance().createContentManager();
            final SharedImageStore store = GlobalScope.getInstance().createSharedImageStore();
            for (final Metadata metadata : metadataSet) {
                // Every item is counted, including non-photos that are skipped, so progress runs
                // from 1 to the collection size.
                currentCounter++;
                if (metadata instanceof Photo) {
                    final Photo photo = (Photo) metadata;
                    // The image is requested within 2048 x 2048 at the highest loading priority.
                    final File img = contentManager.loadImageFile(photo,
                            2048, 2048, ContentManager.Priority.HIGHEST);
                    // The first missing file stops the loop, and any URIs already gathered are
                    // discarded.
                    if (img == null) {
                        Log.e(ShareManager.TAG, "Could not retrieve one of the files from ContentManager "
                                + metadata.getName());
                        failure = true;
                        break;
                    }
                    try {
                        final Uri uri = store.getExternalSharedFile(img,
                                SharedImageStore.ContentType.FILE, metadata.getName());
                        sharedImagesList.add(uri);
                    } catch (final BitmapHelper.TrackedBitmapOutOfMemory memory) {
                        failure = true;
                        errorCode = ErrorCode.BITMAP_DECODING_ERROR;
                        break;
                    }
                }
                publishProgress(currentCounter);
            }
            if (failure) {
                // Failure returns null, and onPostExecute then reports errorCode through
                // sharingError.
                errorCode = ErrorCode.NO_INTERNET_CONNECTIVITY.setErrorMessage(GlobalScope.getInstance()
                        .createContext().getString(R.string.adrive_photosclient_fire_no_network_operation_error_toast));
                return null;
            }
            Intent resultIntent = null;

            switch (shareCode) {

                case SHARE_VIA_EMAIL:
                    resultIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    resultIntent.setPackage(ANDROID_EMAIL_APP_PACKAGE_NAME);
                    resultIntent.setType("image/*");
                    // Email receives every URI gathered.
                    resultIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedImagesList);
                    break;

                case SHARE_VIA_OTHER_APPS:
                    resultIntent = new Intent(Intent.ACTION_SEND);
                    resultIntent.setType("image/*");
                    // ACTION_SEND carries one stream, so only the first photo is shared. With no
                    // photos among the items it sends Uri.EMPTY.
                    resultIntent.putExtra(Intent.EXTRA_STREAM, sharedImagesList == null || sharedImagesList.isEmpty() ? Uri.EMPTY : sharedImagesList.get(0));
                    break;

                // Any other code yields a null intent, which is passed to finishSharing as is.
                default:
                    break;
            }
            return resultIntent;
        }

        /**
         * To be called after each bitmap copied to post a Message to the calling client
         * @param progress: The current bitmap copied to outer scope
         */
        @Override
        protected void onProgressUpdate(final Integer... progress) {
            // The handler is read on each update, so setHandler takes effect mid-task. With no
            // handler, progress is dropped.
            final Handler handler = ShareManager.this.getHandler();
            if (handler == null) {
                return;
            }
            final Message message = new Message();
            final Bundle messageBundle = new Bundle();
            // "PROGRESS" holds the 1-based count of items processed so far.
            messageBundle.putInt("PROGRESS", progress[0]);
            message.setData(messageBundle);
            handler.sendMessage(message);
        }

        /**
         * To be called after finishing the Task either with success or failure
         * @param intent: The shareCode delivered intent in case of success or null in case of failure
         */
        @Override
        protected void onPostExecute(@CheckForNull final Intent intent) {
            // Failure is checked first. Without failure, email yields null only when no email app
            // is configured.
            if (failure) {
                ShareManager.this.activityCallback.sharingError(errorCode);
            } else if (intent == null && shareCode == ShareCode.SHARE_VIA_EMAIL) {
                activityCallback.finishSharing(shareCode, ShareManager.getEmailAppIntent());
            } else {
                activityCallback.finishSharing(shareCode, intent);
            }
            // Removing the task lets the next shareItems call start a new task.
            ShareManager.this.taskList.remove(this);
        }
    }

}
