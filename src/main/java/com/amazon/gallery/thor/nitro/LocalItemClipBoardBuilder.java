/*
 * Copies a media item from the device to the Amazon Clipboard in one step, as a labelled file URI
 * with the item's MIME type. Build errors map to INVALID_ITEM, and I/O errors during the copy map
 * to UNKNOWN_ERROR.
 */
package com.amazon.gallery.thor.nitro;

import android.net.Uri;

import com.amazon.clipboard.AmazonClipBuilder;
import com.amazon.clipboard.AmazonClipboardManager;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of the ClipBoardBuilder interface. This class is responsible for building and copying a local item
 * on the device to the Amazon Clipboard.
 */
public class LocalItemClipBoardBuilder implements ClipBoardBuilder {

    private static final String TAG = LocalItemClipBoardBuilder.class.getName();

    private final AmazonClipboardManager amazonClipboardManager;

    public LocalItemClipBoardBuilder(AmazonClipboardManager amazonClipboardManager) {
        this.amazonClipboardManager = amazonClipboardManager;

    }

    @Override
    public final ClipboardResult copyToClipBoard(MediaItem mediaItem) {
        AmazonClipBuilder amazonClipBuilder = new AmazonClipBuilder();

        String localFilePath = mediaItem.getLocalPath();

        try {
            // A null local path makes new File throw, and the catch turns that into INVALID_ITEM
            // before anything reaches the clipboard.
            Uri localUri = Uri.fromFile(new File(localFilePath));
            amazonClipBuilder
                    .addLabel(mediaItem.getName())
                    .addFileUri(mediaItem.getMIMEType(), localUri);
        } catch (Exception e) {
            GLogger.ex(TAG, "exception on local clip build:", e);
            return ClipboardResult.INVALID_ITEM;
        }

        try {
            // Only an IOException from the copy is caught here, and it is reported as
            // UNKNOWN_ERROR.
            amazonClipboardManager.copyToClipboard(amazonClipBuilder);
        } catch (IOException e) {
            GLogger.ex(TAG, "io exception on copy:", e);
            return ClipboardResult.UNKNOWN_ERROR;
        }

        return ClipboardResult.SUCCESS;
    }


}
