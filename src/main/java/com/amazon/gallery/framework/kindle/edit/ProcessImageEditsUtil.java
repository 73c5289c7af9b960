/*
 * Turns an editor session's output into a media item of the device. Each of the three public entry
 * points resolves the target file and the original's media item, then calls the subclass's
 * processImage to render the edit. On success it calls addToDevice, which waits for the media
 * scanner, syncs the media store and looks the file up again through the DAO. Subclasses use the
 * protected date and EXIF helpers while rendering. Every entry point returns null on failure, and
 * each can block its thread for up to 30 seconds during the scan.
 */
package com.amazon.gallery.framework.kindle.edit;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreScanHelper;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreSyncProvider;
import com.amazon.gallery.framework.data.model.PhotoBeanImpl;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.gallery.utils.DeviceAssetCutter;
import com.amazon.gallery.framework.kindle.util.DateCreated;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Saves the result of an editor as a photo of the device: the subclass renders the edit into the
 * file, this class gives it the original's date and EXIF tags, has the media scanner add it, and
 * returns its media item. Runs off the UI thread.
 */
public abstract class ProcessImageEditsUtil {
    private static final String TAG = ProcessImageEditsUtil.class.getName();
    /**
     * The camera and GPS tags carried from the original to the edited file; the source's other
     * EXIF tags are not copied.
     */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF
    };

    protected final MediaItemDao mediaItemDao;
    protected final DeviceAssetCutter deviceAssetCutter;
    protected final DiskStore diskStore;
    protected final MediaScannerConnection mediaScannerConnection;
    protected final MediaStoreSyncProvider mediaStoreSyncService;
    protected final Context appContext;
    protected final NetworkStore networkStore;

    public ProcessImageEditsUtil(MediaItemDao mediaItemDao, DeviceAssetCutter deviceAssetCutter, DiskStore diskStore,
                                 MediaScannerConnection mediaScannerConnection, MediaStoreSyncProvider mediaStoreSyncService,
                                 Context appContext, NetworkStore networkStore) {
        this.mediaItemDao = mediaItemDao;
        this.deviceAssetCutter = deviceAssetCutter;
        this.diskStore = diskStore;
        this.mediaScannerConnection = mediaScannerConnection;
        this.mediaStoreSyncService = mediaStoreSyncService;
        this.appContext = appContext;
        this.networkStore = networkStore;
    }

    /**
     * Renders the session's edit into the file; false when it failed.
     */
    public abstract boolean processImage(String destinationFilePath, String sessionId, MediaItem mediaItem);

    /**
     * The file that an edit of a photo that is both on the device and in the cloud ends up in.
     */
    public abstract File getUnifiedFile(String originalFilePath, String finalFilePath);

    /**
     * An edit of a device photo, saved beside it as a new photo.
     */
    public final MediaItem processLocalEdit(Uri editUri, String sessionId) {
        // getOriginalFilePath derives the original's path from the edit path. The lookup can give
        // null, which is passed on to processImage as it is.
        final String editPath = editUri.getPath();
        final MediaItem original = findByLocalPath(EditMediaItemAction.getOriginalFilePath(editPath));
        // The edit is rendered in place at editPath, and that same file is then scanned.
        return processImage(editPath, sessionId, original) ? addToDevice(editPath) : null;
    }

    /**
     * An edit of a cloud photo: the edited copy becomes a photo of the device's pictures folder.
     */
    public final MediaItem processCloudEdit(Uri editUri, String sessionId) {
        final File edit = new File(editUri.getPath());
        // A cloud edit has no device original, so processImage gets null as its media item.
        if (!processImage(edit.getPath(), sessionId, null)) {
            return null;
        }
        // The target keeps the edit's file name, inside the public Pictures directory of external
        // storage.
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), edit.getName());
        try {
            // Commons IO moveFile fails when the target already exists, so a second save under the
            // same name ends in the catch below.
            FileUtils.moveFile(edit, saved);
        } catch (IOException e) {
            GLogger.e(TAG, "Can't save the edited photo to %s", saved);
            // On this path the rendered file stays where it was.
            return null;
        }
        return addToDevice(saved.getPath());
    }

    /**
     * An edit of a photo both on the device and in the cloud.
     */
    public final MediaItem processUnifiedEdit(Uri editUri, String sessionId) {
        final String editPath = editUri.getPath();
        final String originalPath = EditMediaItemAction.getOriginalFilePath(editPath);
        // The subclass chooses the file, and both the rendering and the scan use that file rather
        // than editPath.
        final File unified = getUnifiedFile(originalPath, editPath);
        return processImage(unified.getPath(), sessionId, findByLocalPath(originalPath)) ? addToDevice(unified.getPath()) : null;
    }

    /**
     * Wraps an item already in hand, with no path lookup.
     */
    protected final DateCreated getDateCreated(MediaItem mediaItem) {
        return new DateCreated(mediaItem);
    }

    /**
     * The date of the photo at the path: its media item's, or else the file's.
     */
    protected final DateCreated getDateCreated(String filePath) {
        // A path with no media item falls back to a bare PhotoBeanImpl dated with the file's
        // last-modified time. File.lastModified gives 0 for a missing file, so the date is then 0.
        MediaItem mediaItem = findByLocalPath(filePath);
        if (mediaItem == null) {
            mediaItem = new PhotoBeanImpl();
            mediaItem.setDateCreatedMs(new File(filePath).lastModified());
        }
        return new DateCreated(mediaItem);
    }

    /**
     * Copies the source's EXIF tags to the destination and dates it.
     */
    protected final void processExifTags(String sourceFilePath, String destinationFilePath, DateCreated dateCreated) {
        // Failures to open either file or to save are logged and not rethrown, so the caller's
        // save still goes ahead with the destination's tags as they were.
        try {
            final ExifInterface source = new ExifInterface(sourceFilePath);
            final ExifInterface destination = new ExifInterface(destinationFilePath);
            // Only tags present in the source are written; tags the source lacks are not cleared
            // on the destination.
            for (String tag : EXIF_TAGS) {
                final String value = source.getAttribute(tag);
                if (value != null) {
                    destination.setAttribute(tag, value);
                }
            }
            // The three date tags are written together, and only when dateCreated has a date time.
            if (dateCreated.hasDateTime) {
                destination.setAttribute(ExifInterface.TAG_DATETIME, dateCreated.dateTimeTag);
                destination.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, dateCreated.gpsDateTag);
                destination.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, dateCreated.gpsTimeTag);
            }
            // Nothing reaches the file until this call; the setAttribute calls above change only
            // the in-memory tags.
            destination.saveAttributes();
        } catch (IOException e) {
            GLogger.e(TAG, "Can't copy the EXIF tags to %s", destinationFilePath);
        }
    }

    private MediaItem findByLocalPath(String path) {
        // With several items for one path, the first in the DAO's order wins; an empty result
        // gives null.
        final List<MediaItem> items = mediaItemDao.getItemsByLocalPath(path).getMediaItems();
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Has the media scanner add the file, syncs the media store and returns the file's item.
     */
    private MediaItem addToDevice(String path) {
        // The latch turns the scan's completion callback into a wait on this thread.
        final CountDownLatch scanned = new CountDownLatch(1);
        new MediaStoreScanHelper().scanFiles(appContext, new String[] {path}, new MediaStoreScanHelper.OnCompleteCallback() {
            @Override
            public void onComplete() {
                scanned.countDown();
            }
        });
        try {
            // The result of await is ignored: after 30 seconds the method goes on as if the scan
            // had finished, and the lookup below may then find nothing and return null.
            scanned.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sync and the lookup
            // still run.
            Thread.currentThread().interrupt();
        }
        // Runs after the wait, so the sync can include the scanned file before the DAO is queried.
        mediaStoreSyncService.syncMediaStore(true);
        return findByLocalPath(path);
    }
}
