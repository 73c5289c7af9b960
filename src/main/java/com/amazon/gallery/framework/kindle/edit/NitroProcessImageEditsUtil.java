/*
 * Handles an edit whose output file is already written. processImage renders nothing: it derives
 * the original photo's path from the temp edit path through EditMediaItemAction, then copies dates
 * and EXIF tags from that original onto the temp edit file. getUnifiedFile copies one file to a
 * final path with Commons IO.
 */
package com.amazon.gallery.framework.kindle.edit;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreSyncProvider;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.gallery.utils.DeviceAssetCutter;
import com.amazon.gallery.framework.kindle.util.DateCreated;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class NitroProcessImageEditsUtil extends ProcessImageEditsUtil{
    private static final String TAG = NitroProcessImageEditsUtil.class.getName();

    public NitroProcessImageEditsUtil(final MediaItemDao mediaItemDao,
                                      final DeviceAssetCutter deviceAssetCutter,
                                      final DiskStore diskStore,
                                      final MediaScannerConnection mediaScannerConnection,
                                      final MediaStoreSyncProvider mediaStoreSyncService,
                                      final Context appContext,
                                      final NetworkStore networkStore) {
        super(mediaItemDao,
              deviceAssetCutter,
              diskStore,
              mediaScannerConnection,
              mediaStoreSyncService,
              appContext,
              networkStore);
    }

    /**
     * Always returns true. The date comes from the originating item when one is given, and
     * otherwise from the original photo file.
     */
    @Override
    public final boolean processImage(String tempEditFilePath, String sessionId, MediaItem originatedMediaItem) {
        DateCreated dateCreated;
        String originalPhotoFilePath = EditMediaItemAction.getOriginalFilePath(tempEditFilePath);
        if (originatedMediaItem != null) {
            dateCreated = getDateCreated(originatedMediaItem);
        }  else {
            dateCreated = getDateCreated(originalPhotoFilePath);
        }
        processExifTags(originalPhotoFilePath, tempEditFilePath, dateCreated);
        return true;
    }

    /**
     * FileUtils.copyFile writes the contents of originalFileName to fileName. On IOException it
     * only logs, and the same destination File is returned either way.
     */
    @Override
    public final File getUnifiedFile(String originalFileName, String fileName) {
        File originFile = new File(originalFileName);
        File destFile = new File(fileName);

        try {
            FileUtils.copyFile(originFile, destFile);
        } catch (IOException e) {
            GLogger.e(TAG, "Error copying file");
        }

        return destFile;
    }
}
