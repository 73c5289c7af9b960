/*
 * Turns a list of selected gallery items into print documents and opens a print session for them.
 * prepareItemsToPrint runs a cancellable blocking progress dialog whose background task writes
 * each item to a file: a local video becomes a copy of its cached thumbnail, and any other item is
 * prepared by the share store as a JPG at SIZE_TO_PRINT by SIZE_TO_PRINT. Each file that exists
 * becomes a one-page photo document. The post-execute task then posts an ActionCompleteEvent and
 * launches the print session built from those documents. setContext and setShareStore must be
 * called before prepareItemsToPrint, because the task reads both fields.
 */
package com.amazon.gallery.thor.print;

import android.app.Activity;
import android.os.AsyncTask;

import com.amazon.device.print.DocumentInfo;
import com.amazon.device.print.PageInfo;
import com.amazon.device.print.PrintContext;
import com.amazon.gallery.foundation.gfx.texture.LocalVideoThumbnailResource;
import com.amazon.gallery.foundation.image.VideoThumbnailUtils;
import com.amazon.gallery.foundation.utils.async.BlockingProgressDialog;
import com.amazon.gallery.foundation.utils.async.CancellableBlockingProgressDialog;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.gallery.print.GalleryPrintContext;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.photos.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ThorPrintContext implements GalleryPrintContext {
    public static final String TAG = ThorPrintContext.class.getName();
    /**
     * Created on first use by getPrintContext and cleared by destroyPrintContext, so the next
     * print after a destroy builds a new one.
     */
    private PrintContext printContext;
    private Activity context;
    private ShareStore shareStore;

    /**
     * Passed as both the width and the height argument when the share store prepares a non-video
     * item.
     */
    private final int SIZE_TO_PRINT = 2048;

    @Override
    public final void prepareItemsToPrint(List<MediaItem> selectedItems) {
        final List<MediaItem> mediaItemList = selectedItems;
        // Filled on the background thread and read by the post-execute task. Only items whose file
        // exists get an entry, so the list can be shorter than the selection, or empty.
        final ArrayList<DocumentInfo> docList = new ArrayList<>();

        String title = context.getString(R.string.adrive_gallery_common_printing_progress_dialog_title);
        String message = context.getString(R.string.adrive_gallery_common_printing_progress_dialog_desc);

        // The dialog's maximum is the item count, and the success count is published against it;
        // for example, 3 items with one failure end at 2 of 3.
        final BlockingProgressDialog backgroundTask = new CancellableBlockingProgressDialog(context, mediaItemList.size());
        backgroundTask.setDialogTitle(title);
        backgroundTask.setDialogMessage(message);
        backgroundTask.setBackgroundTask(new Runnable() {
            @Override
            public final void run() {
                File imageFile;
                backgroundTask.publishProgress(0);
                int successCount = 0;
                int failCount = 0;
                for (MediaItem selectedItem : mediaItemList) {
                    // Only videos stored locally take the thumbnail path; remote videos and all
                    // other items go through prepareMediaItemForSharing.
                    if (selectedItem.getType() == MediaType.VIDEO && selectedItem.hasProperty(CommonMediaProperty.LOCAL)) {
                        LocalVideoThumbnailResource resource = new LocalVideoThumbnailResource(selectedItem.getObjectId(), selectedItem.getLocalPath(), selectedItem.getName());
                        File thumbnail = VideoThumbnailUtils.getThumbnailFromCache(context, resource, 2);
                        // The copy keeps the cached thumbnail's file name but is placed in the
                        // share store's shared directory.
                        imageFile = new File(shareStore.getSharedDirectory(), thumbnail.getName());

                        try {
                            FileUtils.copyFile(thumbnail, imageFile);
                        } catch (IOException e) {
                            GLogger.e(TAG, "Unable to copy video thumbnail to external storage");
                            // Nulling the file makes the check below count a failed copy as a
                            // failure.
                            imageFile = null;
                        }
                    } else {
                        imageFile = shareStore.prepareMediaItemForSharing(selectedItem, SIZE_TO_PRINT, SIZE_TO_PRINT, Asset.AssetType.JPG);
                    }
                    // A null result and a path missing on disk both count as failures and add no
                    // document.
                    if (imageFile != null && imageFile.exists()) {
                        ++successCount;
                        // Each image becomes its own single-page photo document, so N successful
                        // items yield N documents.
                        DocumentInfo documentInfo= new DocumentInfo("image/*", DocumentInfo.Type.PHOTO);
                        documentInfo.appendPage(new PageInfo(imageFile));
                        docList.add(documentInfo);
                        backgroundTask.publishProgress(successCount);
                    } else {
                        ++failCount;
                    }
                }
            }
        });
        backgroundTask.setPostExecuteTask(new Runnable() {
            @Override
            public final void run() {
                GlobalMessagingBus.post(new ActionCompleteEvent());
                // startFilePrintSession returns an Intent that the activity launches; the
                // PrintContext is created here on first use.
                context.startActivity(getPrintContext().startFilePrintSession(docList));
            }
        });
        // Runs on the shared thread pool instead of AsyncTask's default serial executor, so this
        // work does not queue behind other tasks.
        backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The PrintContext is built from the activity set at creation time and stays bound to it, even
     * if setContext is called again later.
     */
    protected final PrintContext getPrintContext() {
        if (printContext == null) {
            printContext = new PrintContext(context, null);
        }
        return printContext;
    }

    @Override
    public final void setContext(Activity context) {
        this.context = context;
    }

    @Override
    public final void setShareStore(ShareStore shareStore) {
        this.shareStore = shareStore;
    }

    @Override
    public final void destroyPrintContext() {
        // The null check makes repeated calls harmless, and resetting the field lets
        // getPrintContext build a fresh one afterwards.
        if (printContext != null) {
            printContext.destroyPrintContext();
            printContext = null;
        }
    }
}
