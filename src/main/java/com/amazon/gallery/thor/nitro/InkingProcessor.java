/*
 * Flattens stylus ink onto a photo and saves the result as a new edit. saveImage scales the
 * NoteView's PNG to the item's size and finds a source image file. It then draws the photo and the
 * ink onto a fresh bitmap, writes that as a JPEG through writeToBitmapToFile, and hands the file
 * URI to the edit util that matches the item's edit type. getEditType decides both the output
 * folder and which edit path is used.
 */
package com.amazon.gallery.thor.nitro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.amazon.gallery.foundation.image.BitmapDecoder;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.kindle.edit.NitroProcessImageEditsUtil;
import com.amazon.gallery.framework.model.media.EditType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.watchdog.WhisperUploadService;
import com.amazon.nitro.note.view.NoteView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class InkingProcessor {
    public static final String TAG = InkingProcessor.class.getName();

    /**
     * This is the highest quality that Bitmap.compress accepts on its 0 to 100 scale.
     */
    private final int MAX_QUALITY = 100;

    private final Context context;
    private final DiskStore diskStore;
    private final NetworkStore networkStore;
    private final NitroProcessImageEditsUtil nitroProcessImageEditsUtil;


    public InkingProcessor(Context context, DiskStore diskStore, NetworkStore networkStore, NitroProcessImageEditsUtil nitroProcessImageEditsUtil) {
        this.context = context;
        this.diskStore = diskStore;
        this.networkStore = networkStore;
        this.nitroProcessImageEditsUtil = nitroProcessImageEditsUtil;
    }

    public final MediaItem saveImage(MediaItem mediaItem, NoteView noteView) {
        //scale png to size of the media item
        Bitmap scaledPng = Bitmap.createScaledBitmap(noteView.getPNG(), mediaItem.getWidth(), mediaItem.getHeight(), true);

        //locate the source image file
        File file;
        // An item that is not cloud-only reads straight from its local path. A cloud-only item
        // tries the stored original first, then a synchronous network load, then the best cached
        // asset for size 2048.
        if (getEditType(mediaItem) != EditType.CLOUD) {
            file = new File(mediaItem.getLocalPath());
        } else {
            file = diskStore.getOriginal(mediaItem);
            if (file == null || !file.exists()) {
                networkStore.loadContentSynchronously(mediaItem);
                file = diskStore.getOriginal(mediaItem);
                if (file == null || !file.exists()) {
                    Asset nonDestructiveLocalCopy = diskStore.getBestExistingAsset(mediaItem, 2048);
                    if (nonDestructiveLocalCopy != null && nonDestructiveLocalCopy.getAsset().exists()) {
                        file = nonDestructiveLocalCopy.getAsset();
                    }
                }
            }
        }

        // decode from file; null when no readable image is there
        Bitmap bitmap = BitmapDecoder.loadBitmapFromFile(file.getAbsolutePath(), mediaItem.getWidth(), mediaItem.getHeight(), 0);
        // A missing or undecodable source ends the save with null, and nothing is written.
        if (bitmap == null) {
            return null;
        }

        //scale to fit original image
        if (bitmap.getWidth() < scaledPng.getWidth()) {
            // Only width is compared, and a narrower source is stretched to the PNG's full size;
            // for example, a 2048x1536 cached asset for a 4000x3000 item becomes 4000x3000, so the
            // ink lines up.
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledPng.getWidth(), scaledPng.getHeight(), true);
        }

        // create inked bitmap
        Bitmap inkedBitmap = Bitmap.createBitmap(scaledPng.getWidth(), scaledPng.getHeight(), scaledPng.getConfig());

        // draw the image and then the ink on top of it
        Canvas canvas = new Canvas(inkedBitmap);

        // Order matters: the photo is drawn first so that the ink drawn next covers it, and both
        // start at the origin.
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        canvas.drawBitmap(scaledPng, 0f, 0f, null);

        Uri uri = writeToBitmapToFile(mediaItem, inkedBitmap);
        // getEditType yields only LOCAL, CLOUD or UNIFIED, so the default branch is not reached.
        switch (getEditType(mediaItem)) {
            case LOCAL:
                return nitroProcessImageEditsUtil.processLocalEdit(uri, "");
            case CLOUD:
                return nitroProcessImageEditsUtil.processCloudEdit(uri,"");
            case UNIFIED:
                return nitroProcessImageEditsUtil.processUnifiedEdit(uri,"");
            default:
                return null;
        }
    }

    /**
     * Uses a bitmap to create and save an image to a file. This is for Nitro.
     * @param mediaItem the image to write to file.
     * @param bitmap bitmap to save
     * @return The Uri for where the file is saved.
     */
    private Uri writeToBitmapToFile(MediaItem mediaItem, Bitmap bitmap) {

        File outputFileDir = null;

        // locate where we'll save the file
        switch (getEditType(mediaItem)) {
            // LOCAL and UNIFIED items are saved next to their local file, while CLOUD items go to
            // the upload service's temp folder.
            case LOCAL:
                outputFileDir = new File(mediaItem.getLocalPath()).getParentFile();
                break;
            case CLOUD:
                outputFileDir = WhisperUploadService.getTempFileDirPath(context);
                break;
            case UNIFIED:
                outputFileDir = new File(mediaItem.getLocalPath()).getParentFile();
                break;
        }

        // The name helper is told whether the item is local-only.
        File outputFile = new File(outputFileDir, EditMediaItemAction.getNitroEditedName(mediaItem,
                getEditType(mediaItem) == EditType.LOCAL));

        FileOutputStream fos = null;
        try {
            // Write failures are only logged, and the URI of the intended file is still returned.
            fos = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, MAX_QUALITY, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            GLogger.ex(TAG, "Could not find file!", e);
        } catch (IOException e) {
            GLogger.ex(TAG, "Error writing to FileOutputStream!", e);
        } finally {
            // closeQuietly also accepts the null stream that is left when the file could not be
            // opened.
            IOUtils.closeQuietly(fos);
        }

        return Uri.fromFile(outputFile);
    }

    private static EditType getEditType(MediaItem mediaItem) {
        final boolean isCloudMedia = MediaItemUtil.isCloudMediaItem(mediaItem);
        final boolean isLocalMediaItem  = MediaItemUtil.isLocalMediaItem(mediaItem);
        // Cloud and local gives UNIFIED, cloud only gives CLOUD, and anything else, including an
        // item that is neither, gives LOCAL.
        return isCloudMedia && isLocalMediaItem ? EditType.UNIFIED : isCloudMedia ? EditType.CLOUD : EditType.LOCAL;
    }
}
