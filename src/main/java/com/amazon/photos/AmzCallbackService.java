/*
 * Handles download-manager callbacks for media files. When a download finishes it checks the
 * status and the file, strips the temporary suffix by renaming, then either hands the file to the
 * media scanner or splits a lenticular file into frames. For scanned files, a PostScanProcessor
 * runs once scanning ends: it syncs the media store, copies creation dates from the cloud item and
 * merges the local and cloud records. Any download that does not end with an existing renamed file
 * is queued with the retry watchdog. When a request expires, OnDemandRequestUpdate asks the REST
 * client for a fresh URL; onCreate must run before any callback because it supplies every
 * collaborator.
 */
package com.amazon.photos;

import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.util.Pair;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.android.app.IAmzCallbackService;
import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.foundation.utils.di.BeanAwareApplication;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.file.MimeTypeUtil;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.AbstractMediaStoreSyncProvider;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.data.store.LenticularHelper;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.metrics.customer.CustomerMetricsHelper;
import com.amazon.gallery.framework.model.media.Lenticular;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.DownloadManagerRetryWatchdog;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.download.CustomDownloadId;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.operations.GetMediaItemURLOperation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AmzCallbackService extends IAmzCallbackService {
    private static final String TAG = AmzCallbackService.class.getName();

    /**
     * Matched against the full path and anchored at the end, so "/d/a.jpg-3.tmp" becomes
     * "/d/a.jpg" and "/d/a.jpg.tmp" also becomes "/d/a.jpg"; the digits group may be empty, so
     * "a.jpg-.tmp" also reduces to "a.jpg".
     */
    public static final Pattern CUT_TMP_SUFFIX_PATTERN = Pattern.compile("(-[0-9]*)?\\.tmp$");

    /**
     * These collaborators stay null until onCreate fetches them from the bean factory; the
     * callbacks dereference them without checks.
     */
    private AbstractMediaStoreSyncProvider mediaStoreSyncProvider;

    private RestClient restClient;

    private MediaScannerConnection mediaScannerConnection;

    private LenticularHelper lenticularHelper;

    private MediaItemDao mediaItemDao;

    private DownloadManagerRetryWatchdog downloadManagerRetryWatchdog;

    /**
     * Returns true only for a JPEG (judged from the path) whose EXIF could be read, whether or not
     * a date had to be written. It returns false for any other type or on IOException, and the
     * caller then turns on the post-scan date fix instead.
     */
    private static boolean restoreExif(File newFile, MediaItem mediaItem) {
        String mimeType = MimeTypeUtil.getMimeTypeFromPath(newFile.getPath());
        if (mimeType.contentEquals("image/jpeg")) {
            try {
                ExifInterface exif = new ExifInterface(newFile.getAbsolutePath());
                String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (date == null) {
                    // Only a missing date is filled in, taken from the cloud item's UTC creation
                    // time; an existing EXIF date is kept.
                    exif.setAttribute(ExifInterface.TAG_DATETIME, DateUtils.getDateFormat(mediaItem.getDateCreatedUTCMs()));
                    exif.saveAttributes();
                }
                return true;
            } catch (IOException ex) {
                // EXIF could not be updated; report failure to the caller
            }
        }
        return false;
    }

    /**
     * When the scanner is disconnected, this reconnects and defers the whole call through a
     * one-off connect listener that runs scanFile again. When it is connected, the processor is
     * keyed by absolute path so the scan-complete event can find it.
     */
    private void scanFile(final File newFile, final PostScanProcessor processor) {
        if (!mediaScannerConnection.isConnected()) {
            GLogger.w(TAG, "#onDownloadComplete()  mediaScannerConnection is closed!  Attempting to reopen...");
            mediaStoreSyncProvider.attachOneOffOnConnectListener(new Runnable() {
                @Override
                public void run() {
                    // Recursive call to finalize onDownloadComplete execution; hopefully mediaScannerConnection can hook up during the second invocation.
                    scanFile(newFile, processor);
                }
            });
            // The listener is attached before connect so a fast connection cannot fire before the
            // retry is registered.
            mediaScannerConnection.connect();
        } else {
            if (processor != null) {
                // The scan listener is registered before the scan starts so completion cannot be
                // missed; with a null processor the file is scanned with no follow-up.
                mediaStoreSyncProvider.attachOneOffScanListener(newFile.getAbsolutePath(), processor);
            }
            // scanFile call may be async, however for our usecase it works just fine.
            mediaScannerConnection.scanFile(newFile.getAbsolutePath(), null); // null --- no mime-type is required.
        }
    }

    @Override
    public void onDownloadComplete(long downloadId, String customDownloadId, IAmazonDownloadManager.IDownloadStatus status, String destination, long downloadLength) {
        // A string that fails to parse yields null and falls through to the warning branch, with
        // no retry queued.
        CustomDownloadId cdi = CustomDownloadId.parse(customDownloadId);
        // Stays false unless the renamed file exists at the end; every false outcome in the
        // non-null branch leads to a retry.
        boolean downloadCompleted = false;
        if (status != null && cdi != null) {
            // 8 is the successful download status
            if (status.getTranslatedStatus() != 8) {
                GLogger.i(TAG, "Download completed reported with status different to successful one: " +
                               " status=%d, downloadId=%d, mediaItemId=%s, destination:%s",
                          status.getTranslatedStatus(), downloadId, cdi.getMediaItemObjectId(), destination);
            } else if (destination == null) {
                GLogger.e(TAG, "Download completed successfully with NULL destination for downloadId=%d, mediaItemId=%s",
                          downloadId, cdi.getMediaItemObjectId());
            } else {
                File file = new File(URI.create(destination));
                // A missing file or a zero-length file counts as a failed download.
                if (file.exists() && file.length() != 0) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".tmp")) {
                        final String newFileName = CUT_TMP_SUFFIX_PATTERN.matcher(file.getAbsolutePath()).replaceAll("");
                        final File newFile = new File(newFileName);
                        MediaItem cloudMediaItem = null;
                        // The cloud record is looked up before the rename and is null when the
                        // download id carries no object id; without it, no post-scan processing or
                        // lenticular split happens.
                        if (cdi .getMediaItemObjectId() != null) {
                            cloudMediaItem = mediaItemDao.getItemById(cdi.getMediaItemObjectId());
                        }
                        // If the rename fails, the .tmp file is left in place and
                        // downloadCompleted stays false.
                        if (file.renameTo(newFile)) {
                            if (cdi.allowScanningByMediaScanner() && mediaScannerConnection != null) {
                                PostScanProcessor postScanProcessor = null;
                                if (cloudMediaItem != null) {
                                    postScanProcessor = new PostScanProcessor(cloudMediaItem, newFile);
                                    // The date fix is needed only when EXIF could not supply the
                                    // date, for example for a PNG or a JPEG whose EXIF is
                                    // unreadable.
                                    boolean fixExifEnabled = !restoreExif(newFile, cloudMediaItem);
                                    postScanProcessor.setFixDateEnabled(fixExifEnabled);
                                    // Unification is always on whenever a cloud item exists, so
                                    // the processor's save below passes false for its second
                                    // argument.
                                    postScanProcessor.setUnifyEnabled();
                                }
                                scanFile(newFile, postScanProcessor);
                            } else if (cloudMediaItem != null && LenticularHelper.isLenticular(newFile)) {
                                // this is a lenticular, so let's split it into frames. However we are not going to scan it into Android database.
                                Lenticular lenticular = (Lenticular) cloudMediaItem;
                                // Frames are written with the item's object id and saved on the
                                // cloud record; this path relies on the cloud item actually being
                                // a Lenticular.
                                lenticular.setFrames(lenticularHelper.splitFrames(newFile, lenticular.getObjectId()));
                                mediaItemDao.saveMergedFields(lenticular, false);
                            }
                            // Scanning may still be pending here, so success means only that the
                            // renamed file exists, not that post-scan processing finished.
                            downloadCompleted = newFile.exists();
                        } else  {
                            GLogger.e(TAG, "Can't cut .tmp suffix from file %s", file);
                        }
                    } else {
                        GLogger.i(TAG, ".tmp suffix is expected for downloaded file: %s", destination);
                    }
                }  else {
                    GLogger.e(TAG, "Downloaded file does not exists or has zero length: %s", file.getAbsolutePath());
                }
            }
            if (!downloadCompleted) {
                // failed downloads are handed over for retry
                downloadManagerRetryWatchdog.bloomFilter.put(cdi);
            }
        } else {
            GLogger.w(TAG, "Download completed but status or customDownloadId are null: " +
                       " status=%s, mediaItemId=%s", status, cdi);
        }
    }

    @Override
    public void onHeadersAvailable(long overallDownloadId, String customDownloadId, Map<String, String> headers) {
        // no-op
    }

    /**
     * What to do when a request expires
     *
     * @param downloadId       The id originally given by the DownloadManager
     * @param customDownloadId The fully qualified customDownloadId
     * @return IOnDemandRequestUpdate The updated request data
     */
    @Override
    public IAmazonDownloadManager.IOnDemandRequestUpdate getUpdatedRequest(long downloadId, String customDownloadId) {
        // A new object is built on each expiry, and it re-parses the custom id.
        return new OnDemandRequestUpdate(restClient, customDownloadId, downloadId);
    }

    /**
     * Holds the parsed download id so the download manager can ask for a fresh URL; it adds no
     * extra headers.
     */
    private static final class OnDemandRequestUpdate implements IAmazonDownloadManager.IOnDemandRequestUpdate {

        private final long id;
        private final RestClient restClient;
        private final CustomDownloadId cdi;

        public OnDemandRequestUpdate(RestClient restClient, String customDownloadId, long id) {
            this.restClient = restClient;
            // Parse may return null; getNewUrl then fails inside its try block and returns null.
            this.cdi = CustomDownloadId.parse(customDownloadId);
            this.id = id;
        }

        /**
         * Provide a new URL
         *
         * @return The new url Web/HTTP end point for the file download
         */
        @Override
        public String getNewUrl() {
            // Any failure, including an unknown media type in valueOf or an interrupted wait, is
            // logged and yields null.
            String url = null;
            try {
                CustomDownloadId.RequestType type = cdi.getRequestType();
                GetMediaItemURLOperation operation = null;
                // ORIGINAL requests fetch the full-size file's URL. Every other request type asks
                // for a version fitted to the desired width and height.
                switch (type) {
                    case ORIGINAL:
                        operation = restClient.getMediaItemOriginalURLOperation(cdi.getMediaItemObjectId(),
                                                SennaMediaType.valueOf(cdi.getMediaType()));
                        break;
                    default:
                        operation = restClient.getMediaItemURLOperation(cdi.getMediaItemObjectId(),
                                SennaMediaType.valueOf(cdi.getMediaType()),
                                cdi.getDesiredWidth(), cdi.getDesiredHeight(), ScaleMode.SCALE_TO_FIT);
                }
                // get() blocks the calling thread until the background network operation finishes.
                url = NetworkExecutor.getInstance().executeBackground(operation).get();
            } catch (Exception e) {
                GLogger.exf(TAG, e, "Can't get url for downloadId=%d and mediaItemId=%s", id, cdi != null ? cdi.getMediaItemObjectId() : null);
            }
            return url;
        }

        @Override
        public List<Pair<String, String>> getAdditionalHeaders() {
            return Collections.emptyList();
        }
    }

    /**
     * Runs once the media scanner reports the renamed file. It is an inner class because it needs
     * the service's DAO, sync provider and profiler.
     */
    private final class PostScanProcessor implements Runnable {
        private MediaItem cloudMediaItem;
        private File newFile;
        private boolean doFixDate;
        private boolean doUnify;

        public PostScanProcessor(MediaItem cloudMediaItem, File newFile) {
            this.cloudMediaItem = cloudMediaItem;
            this.newFile = newFile;
        }

        public void setFixDateEnabled(boolean enable) {
            this.doFixDate = enable;
        }

        public void setUnifyEnabled() {
            this.doUnify = true;
        }

        @Override
        public void run() {
            // The sync runs first so the newly scanned file exists as a local media item before
            // the lookup by path.
            mediaStoreSyncProvider.syncMediaStore(false, false);
            List<MediaItem> mediaItems = mediaItemDao.getItemsByLocalPath(newFile.getAbsolutePath()).getMediaItems();
            // Exactly one local item is expected for the path; zero or several are logged, and the
            // date fix, merge and metric are all skipped.
            if (mediaItems.size() == 1) {
                MediaItem newLocalMediaItem = mediaItems.get(0);
                if (doFixDate) {
                    // Both local and UTC creation times are copied, because the scanner's dates
                    // for a file without usable EXIF are not the photo's own.
                    newLocalMediaItem.setDateCreatedMs(cloudMediaItem.getDateCreatedMs());
                    newLocalMediaItem.setDateCreatedUTCMs(cloudMediaItem.getDateCreatedUTCMs());
                    // The second argument is !doUnify, so it is true only when no merge follows.
                    mediaItemDao.saveMergedFields(newLocalMediaItem, !doUnify);
                }
                if (doUnify) {
                    mediaItemDao.mergeDuplicateItems(newLocalMediaItem, cloudMediaItem);
                }
                // The event is tagged with the local item's type name, so photos and videos are
                // counted apart.
                profiler.trackEvent(MetricsEvent.DownloadPhoto, CustomerMetricsHelper.getExtraEventTag(newLocalMediaItem.getType().name()));
            } else {
                GLogger.e(TAG, "error VERY BAD, %d media item(s) exist for path %s after mediaScan", mediaItems.size(), newFile);
                DebugAssert.assertTrue(false, "more or less than 1 media item found while finding by path");
            }
        }
    }

    public enum MetricsEvent {
        DownloadPhoto
    }

    @Override
    public void onCreate() {
        // The application must be a BeanAwareApplication, or this cast throws.
        BeanFactory beanFactory = ((BeanAwareApplication) getApplication()).getBeanFactory();
        mediaStoreSyncProvider = (AbstractMediaStoreSyncProvider) beanFactory.getBean(Keys.MEDIA_STORE_SYNC_PROVIDER);
        restClient = beanFactory.getBean(Keys.REST_CLIENT);
        mediaScannerConnection = beanFactory.getBean(Keys.MEDIA_SCANNER_CONNECTION);
        lenticularHelper = beanFactory.getBean(Keys.LENTICULAR_HELPER);
        mediaItemDao = beanFactory.getBean(Keys.MEDIA_ITEM_DAO);
        downloadManagerRetryWatchdog = beanFactory.getBean(Keys.DOWNLOAD_MANAGER_RETRY_WATCHDOG);

        profiler = new ComponentProfiler(beanFactory.getBean(Keys.PROFILER), AmzCallbackService.class);
    }

    /**
     * Stays null until onCreate and is only read from PostScanProcessor.run.
     */
    private ComponentProfiler profiler;

}
