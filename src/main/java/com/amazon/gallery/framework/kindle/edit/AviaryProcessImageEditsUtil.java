/*
 * Rebuilds a full-size edited image by replaying the edit actions stored for an Aviary session
 * onto a source image, then carries dates and EXIF tags over. processImage looks up the session
 * through getSession and chooses a source file. applyEffectsToImage loads that file into a MoaHD
 * instance, applies each stored action row in cursor order and saves the result to the destination
 * path. getUnifiedFile returns that destination unchanged. delete finds the media items at the
 * session's file path and removes them through a DeleteAction that is created on first use and
 * then kept.
 */
package com.amazon.gallery.framework.kindle.edit;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreSyncProvider;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.utils.DeviceAssetCutter;
import com.amazon.gallery.framework.kindle.action.ActionFactory;
import com.amazon.gallery.framework.kindle.util.DateCreated;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.aviary.android.feather.headless.AviaryExecutionException;
import com.aviary.android.feather.headless.AviaryInitializationException;
import com.aviary.android.feather.headless.filters.NativeFilterProxy;
import com.aviary.android.feather.headless.moa.MoaHD;
import com.aviary.android.feather.headless.utils.MegaPixels;
import com.aviary.android.feather.library.providers.FeatherContentProvider.ActionsDbColumns;
import com.aviary.android.feather.library.providers.FeatherContentProvider.ActionsDbColumns.Action;
import com.aviary.android.feather.library.providers.FeatherContentProvider.SessionsDbColumns;
import com.aviary.android.feather.library.providers.FeatherContentProvider.SessionsDbColumns.Session;

import java.io.File;
import java.util.List;

public class AviaryProcessImageEditsUtil extends ProcessImageEditsUtil{

    private static final String TAG = AviaryProcessImageEditsUtil.class.getName();
    private DeleteAction deleteAction;

    public AviaryProcessImageEditsUtil(final MediaItemDao mediaItemDao,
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
     * Queries the sessions provider for this id and builds a Session from the cursor. Returns null
     * when the resolver gives no cursor, and the finally block closes any cursor it did get.
     */
    private Session getSession(String sessionId) {
        Uri uri = SessionsDbColumns.getContentUri(appContext, sessionId);
        Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);

        Session session = null;
        try {
            if (cursor != null) {
                session = Session.Create(cursor);
            } else {
                GLogger.e(TAG, "Cursor was null, cannot continue processing HD image.");
                // Returning from inside the try still runs the finally block; the cursor is null
                // on this path, so nothing is closed.
                return session;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return session;
    }

    /**
     * Returns false when the session is missing or rendering fails, and true only after the render
     * and the EXIF step have both run. For a JPEG item, the source is tried in this order: the
     * original already on disk, then the original after a blocking network load, then the best
     * existing disk asset requested with 2048. For example, a JPEG whose original is absent and
     * whose download also leaves no file ends up on that last fallback.
     */
    @Override
    public final boolean processImage(String destinationFilePath, String sessionId, MediaItem mediaItem) {
        SessionsDbColumns.getContentUri(appContext, sessionId);
        File destinationFile = new File(destinationFilePath);
        Session session = getSession(sessionId);
        if (session == null) {
            return false;
        }
        Uri actionsUri = ActionsDbColumns.getContentUri(appContext, session.session);

        // Being final, sourceFile must be assigned exactly once on every branch below, and the
        // compiler checks this.
        final String sourceFile;

        if (mediaItem != null) {
            if ("image/jpeg".equals(mediaItem.getMIMEType())) {
                GLogger.d(TAG, "Original file");
                File originalFile = diskStore.getOriginal(mediaItem);
                if (originalFile != null && originalFile.exists()) {
                    sourceFile = originalFile.getPath();
                } else {
                    GLogger.d(TAG, "Loading data");
                    networkStore.loadContentSynchronously(mediaItem);
                    originalFile = diskStore.getOriginal(mediaItem);

                    if (originalFile != null && originalFile.exists()) {
                        GLogger.d(TAG, "Original again");
                        sourceFile = originalFile.getPath();
                    } else {
                        GLogger.d(TAG, "Asset max: ", 2048);
                        sourceFile = diskStore.getBestExistingAsset(mediaItem, 2048).getAsset().getPath();
                    }
                }
            } else {
                // Non-JPEG items always render from a JPG asset taken from the disk store, never
                // from their original file.
                Asset asset =
                        diskStore.getAsset(mediaItem, 2048, 2048, Asset.AssetType.JPG);
                sourceFile = asset.getAsset().getPath();
            }
        } else {
            // With no media item, the session's file_name is parsed as a URI and its path is used
            // as the source.
            sourceFile = Uri.parse(session.file_name).getPath();
        }

        boolean loadSuccessful = applyEffectsToImage(actionsUri,
                sourceFile,
                destinationFile.getPath());

        if (!loadSuccessful) {
            return false;
        }

        // The creation date comes from the item's metadata when an item is given, and otherwise
        // from the source file.
        DateCreated dateCreated;
        if (mediaItem != null) {
            dateCreated = getDateCreated(mediaItem);
        } else {
            dateCreated = getDateCreated(sourceFile);
        }

        // Runs only after applyEffectsToImage has returned true, which means hd.save completed on
        // the destination path.
        processExifTags(sourceFile, destinationFile.getPath(), dateCreated);
        return true;
    }

    /**
     * Opens the actions cursor first, and the outer finally closes it on every return path,
     * including initialization, load and save failures. Native filters are initialized before the
     * MoaHD object is built; an initialization exception returns false.
     */
    private boolean applyEffectsToImage(Uri uri, String originalFilePath, String finalFilePath) {
        final Cursor actions = appContext.getContentResolver().query(uri, null, null, null, null);
        try {
            final MoaHD hd;
            try {
                NativeFilterProxy.init(appContext);
                hd = new MoaHD();
            } catch (AviaryInitializationException e) {
                GLogger.ex(TAG, "Aviary failed to initialize while processing HD image.", e.getCause());
                return false;
            }
            // The megapixel limit is set before load so that it applies when the source image is
            // read.
            hd.setMaxMegaPixels(MegaPixels.Mp30);

            try {
                GLogger.d(TAG, "Original %s", originalFilePath);
                GLogger.d(TAG, "Final %s", finalFilePath);
                hd.load(originalFilePath);

            } catch (final AviaryExecutionException e) {
                GLogger.ex(TAG, "An error occured loading the original image", e.getCause());
                return false;
            }

            // Actions are applied in the order of the cursor rows, and rows for which
            // Action.Create returns null are skipped. An empty cursor means the loaded image is
            // saved with no edits applied.
            if (actions.moveToFirst()) {
                do {
                    final Action actionContract = Action.Create(actions);
                    if (actionContract != null) {
                        hd.applyActions(actionContract.getActions());
                    }
                } while (actions.moveToNext());
            }

            try {
                hd.save(finalFilePath);
            } catch (final AviaryExecutionException e) {
                GLogger.ex(TAG, "An error occured saving the hd image", e.getCause());
                return false;
            } finally {
                hd.dispose();
            }

            return true;
        } finally {
            actions.close();
        }
    }


    /**
     * Returns a File for finalFilePath without touching the disk, because applyEffectsToImage
     * already wrote the rendered image there. originalFilePath is not used.
     */
    @Override
    public final File getUnifiedFile(String originalFilePath, String finalFilePath) {
        return new File(finalFilePath);
    }

    /**
     * Returns without running the callback if the session cannot be found. If more than one item
     * shares the path, that is logged and asserted against, but every match is still passed to the
     * delete.
     */
    public final void delete(final BeanAwareActivity context, final String sessionId, Runnable callback) {
        final Session session = getSession(sessionId);
        if (session == null) {
            return;
        }

        final List<MediaItem> mediaItems = mediaItemDao.getItemsByLocalPath(Uri.parse(session.file_name).getPath()).getMediaItems();

        if (mediaItems.size() > 1) {
            GLogger.e(TAG, "Found more than 1 item with the same local path when deleting from uri");
        }

        DebugAssert.assertTrue(mediaItems.size() == 1);

        // Created once per instance with the first caller's activity, then reused by later
        // deletes.
        if (deleteAction == null) {
            deleteAction = (DeleteAction)ActionFactory.createAction(context, DeleteAction.class);
        }

        deleteAction.executeWithoutDialog(mediaItems, callback);
    }
}
