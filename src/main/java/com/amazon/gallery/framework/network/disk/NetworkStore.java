/*
 * Fetches cloud media items and writes them locally. Each download takes a URL operation from the
 * REST client and runs it inside a DownloadMediaItemOperation with the unsigned HTTP client, under
 * NetworkExecutor's retries. Sized content goes into the disk store as an asset. An original is
 * copied to a temp file and renamed into place. Metadata is parsed from JSON and saved through the
 * DAO. The synchronous methods turn every terminal or I/O failure into a logged false, and
 * loadContent runs one of them on a pool thread.
 */
package com.amazon.gallery.framework.network.disk;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.AssetInputStream;
import com.amazon.gallery.framework.network.http.JSONUtils;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.s3.DownloadMediaItemOperation;
import com.amazon.gallery.framework.network.http.senna.operations.GetMediaItemURLOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.json.JSONException;

/**
 * Brings cloud media items into the disk store: their content at a size or their original file,
 * and their metadata into the database.
 */
public class NetworkStore {
    private static final String TAG = NetworkStore.class.getName();

    private final RestClient restClient;
    private final DiskStore diskStore;
    /**
     * Used only by loadMetadataSynchronously, both to build the item from JSON and to save it.
     */
    private final MediaItemDao mediaItemDao;
    private final HttpClient s3HttpClient;
    private final ComponentProfiler profiler;

    /**
     * @param s3HttpClient the unsigned client that fetches the content addresses the service gives
     */
    public NetworkStore(RestClient restClient, DiskStore diskStore, MediaItemDao mediaItemDao,
                        HttpClient s3HttpClient, Profiler profiler) {
        this.restClient = restClient;
        this.diskStore = diskStore;
        this.mediaItemDao = mediaItemDao;
        this.s3HttpClient = s3HttpClient;
        // Wraps the shared profiler with NetworkStore.class; download hands it to each
        // DownloadMediaItemOperation.
        this.profiler = new ComponentProfiler(profiler, NetworkStore.class);
    }

    public final void loadContent(MediaItem mediaItem, int width, int height, ScaleMode scaleMode,
                                  Asset.AssetType assetType, ContentLoadCallback callback, boolean foreground,
                                  TextureJobPriorityInterface priority) {
        loadContent(mediaItem, width, height, scaleMode, assetType, callback, foreground);
    }

    /**
     * Loads the content on the network executor's foreground or background thread, then tells the
     * callback there.
     */
    public final void loadContent(final MediaItem mediaItem, final int width, final int height, final ScaleMode scaleMode,
                                  final Asset.AssetType assetType, final ContentLoadCallback callback, boolean foreground) {
        // get declares no exceptions because loadContentSynchronously catches them, so the
        // executor's own retries never fire for this operation; retries happen inside download.
        NetworkExecutor.NetworkOperation<Boolean> load = new NetworkExecutor.NetworkOperation<Boolean>() {
            @Override
            public Boolean get() {
                return loadContentSynchronously(mediaItem, width, height, scaleMode, assetType);
            }
        };
        NetworkExecutor.ResultHandler<Boolean> handler = new NetworkExecutor.ResultHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean loaded) {
                // A false result, meaning a caught failure or an asset the disk store did not
                // store, reaches the callback as a failure, just like a terminal error.
                if (loaded) {
                    callback.onContentLoadSuccess();
                } else {
                    callback.onContentLoadFailure();
                }
            }

            @Override
            public void onFailure(TerminalException e) {
                callback.onContentLoadFailure();
            }
        };
        // Callers that touch views from the callback must post back to the UI thread themselves.
        if (foreground) {
            NetworkExecutor.getInstance().executeForeground(load, handler);
        } else {
            NetworkExecutor.getInstance().executeBackground(load, handler);
        }
    }

    /**
     * Downloads the item fitted into width by height as the scale mode asks, and stores it as the
     * asset of that size; true when it was stored.
     */
    public final boolean loadContentSynchronously(MediaItem mediaItem, int width, int height, ScaleMode scaleMode,
                                                  Asset.AssetType assetType) {
        try {
            // The URL operation is not run here; download hands it to a
            // DownloadMediaItemOperation, which runs under NetworkExecutor's retries.
            AssetInputStream content = download(mediaItem, restClient.getMediaItemURLOperation(mediaItem.getObjectId(),
                    SennaMediaType.valueOf(mediaItem.getType()), width, height, scaleMode));
            try {
                // A null from storeAsset means nothing was stored and becomes false; the width and
                // height stored are the ones carried by the downloaded stream, not the ones
                // requested.
                return diskStore.storeAsset(content.inputStream, content.contentLength, mediaItem,
                        content.width, content.height, assetType) != null;
            } finally {
                content.close();
            }
        } catch (TerminalException | IOException e) {
            GLogger.ex(TAG, "Can't load the content of " + mediaItem.getObjectId(), e);
            return false;
        }
    }

    /**
     * Downloads the item's original file to where the disk store keeps it; true when it is there.
     */
    public final boolean loadContentSynchronously(MediaItem mediaItem) {
        File original = diskStore.getOriginal(mediaItem);
        // Writing to a sibling .tmp file and renaming it afterwards keeps a failure during the
        // copy from leaving a partial file under the original's name.
        File temp = new File(original.getPath() + ".tmp");
        try {
            AssetInputStream content = download(mediaItem, restClient.getMediaItemOriginalURLOperation(
                    mediaItem.getObjectId(), SennaMediaType.valueOf(mediaItem.getType())));
            OutputStream out = null;
            try {
                // The result is ignored: if the directory cannot be made, the FileOutputStream
                // below throws and the catch returns false.
                original.getParentFile().mkdirs();
                out = new FileOutputStream(temp);
                IOUtils.copyLarge(content.inputStream, out);
                // Closed before the rename so all bytes are written; closeQuietly in the finally
                // then only matters on the failure path.
                out.close();
                // renameTo reports failure by returning false rather than throwing, so that false
                // is returned directly without reaching the catch.
                return temp.renameTo(original);
            } finally {
                IOUtils.closeQuietly(out);
                content.close();
            }
        } catch (TerminalException | IOException e) {
            GLogger.ex(TAG, "Can't load the original of " + mediaItem.getObjectId(), e);
            // Removes a partial copy; delete just returns false if no temp file was ever created.
            temp.delete();
            return false;
        }
    }

    /**
     * Saves the cloud's record of the media item in the database; true when it was saved.
     */
    public final boolean loadMetadataSynchronously(ObjectID mediaItemId) {
        try {
            MediaItem mediaItem = JSONUtils.jsonToMediaItem(mediaItemDao,
                    NetworkExecutor.execute(restClient.getMediaItemOperation(mediaItemId)));
            mediaItemDao.saveCloudFields(mediaItem, true);
            return true;
        } catch (TerminalException | JSONException | ParseException e) {
            GLogger.ex(TAG, "Can't load the media item " + mediaItemId, e);
            return false;
        }
    }

    private AssetInputStream download(MediaItem mediaItem, GetMediaItemURLOperation urlOperation) throws TerminalException {
        // Runs on the calling thread and blocks it through every retry pause; loadContent avoids
        // that by running on a pool thread.
        return NetworkExecutor.execute(new DownloadMediaItemOperation(mediaItem.getObjectId(), urlOperation,
                s3HttpClient, profiler));
    }
}
