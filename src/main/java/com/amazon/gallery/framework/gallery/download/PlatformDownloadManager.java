/*
 * Routes the gallery's downloads through the platform download service obtained from the context.
 * A batch starts with startDownload, which enqueues a visible parent request and returns a
 * PlatformTransaction holding the parent's group id and a fresh platform transaction.
 * addDownloadRequest and addWhisperCacheDownloadRequest queue child requests tagged with that
 * group into it, and commitDownloadRequest submits them together, while
 * addSingleItemDownloadRequest enqueues a lone file directly. After init registers this object as
 * observer, onStateUpdate turns completion and failure reports into calls on the callback looked
 * up for each id. Queries limited to this caller's own downloads back cancellation, the
 * incomplete-download checks and queue clearing.
 */
package com.amazon.gallery.framework.gallery.download;

import android.content.Context;
import android.net.Uri;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.android.os.SharedAssetStorage;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.download.AbstractDownloadManager;
import com.amazon.gallery.framework.network.download.CustomDownloadId;
import com.amazon.gallery.framework.network.download.DownloadTransaction;
import com.amazon.gallery.framework.network.download.DownloadType;
import com.amazon.gallery.framework.network.download.FileDownloadCallback;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public final class PlatformDownloadManager extends AbstractDownloadManager implements IAmazonDownloadManager.IDownloadObserver {
    private final File cacheDir;
    private final IAmazonDownloadManager dm;

    public PlatformDownloadManager(Context context) {
        this.dm = (IAmazonDownloadManager) context.getSystemService("amazon_download");
        this.cacheDir = context.getCacheDir();
        // The cache directory is shared once here; folders beneath it are shared per request in
        // addWhisperCacheDownloadRequest.
        SharedAssetStorage.shareFileOrDirectory(this.cacheDir.getAbsolutePath(), false, false, true);
    }

    @Override
    public final void init() {
        // This is what registers the observer, so it must run before onStateUpdate can be expected
        // to deliver callbacks.
        this.dm.requestProgressUpdates(this, true);
    }

    @Override
    public final void addDownloadRequest(CustomDownloadId customDownloadId, String url, String fileName, DownloadTransaction transaction) {
        // Only a PlatformTransaction from startDownload is accepted; the request joins that group
        // and is not sent until commitDownloadRequest runs doTransaction.
        PlatformTransaction platformTransaction = (PlatformTransaction) transaction;
        platformTransaction.transaction.enqueue(this.dm.createRequest(Uri.parse(url)).setAppDownloadId(customDownloadId.toJSON()).setRequestFlags(136L).setType(1L).setDestinationUri(getFileUri(fileName)).setMimeType(getMimeType(customDownloadId.getMediaType())).setForegroundState().setNotificationVisibility(2).setVisibleInDownloadsUi(false).setGroupId(platformTransaction.groupId));
    }

    @Override
    public final void cancelDownload(CustomDownloadId customDownloadId) {
        IAmazonDownloadManager.ResultSet resultSet = null;
        try {
            // Walks this caller's incomplete downloads and removes each whose tag equals the given
            // tag, so several entries sharing a tag are all removed. Any failure, a parse error
            // included, is logged and ends the walk, and the result set is closed either way.
            resultSet = this.dm.createQuery().setFilterBySelf().incompleteDownloads().runQuery();
            while (resultSet.hasNext()) {
                resultSet.moveToNext();
                CustomDownloadId incompleteDownloadId = CustomDownloadId.parse(resultSet.getAppDownloadId());
                if (incompleteDownloadId.getTag().equals(customDownloadId.getTag())) {
                    this.dm.remove(new long[]{resultSet.getDownloadId()});
                }
            }
        } catch (Throwable e) {
            GLogger.ex("com.amazon.gallery.framework.network.download.FileDownloadManager", "#cancelDownload failed", e);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    @Override
    public final void removeDownload(ObjectID tagId) {
        // Builds an id carrying only the tag, since cancelDownload compares tags and nothing else.
        cancelDownload(new CustomDownloadId(tagId.toString(), null, null, null, 0, 0, false));
    }

    @Override
    public final DownloadTransaction startDownload(CustomDownloadId customDownloadId, FileDownloadCallback fileDownloadCallback, String url, Uri iconUri) {
        // The base call receives the callback for this id; onStateUpdate later finds callbacks by
        // id through getCallback.
        super.startDownload(customDownloadId, fileDownloadCallback, url, iconUri);
        // The parent is shown in the downloads UI and carries request flag 4, which
        // getIncompleteDownloads and hasIncompleteDownloads use to leave it out.
        IAmazonDownloadManager.ARequest parentRequest = this.dm.createRequest(url).setIconUri(iconUri).setAppDownloadId(customDownloadId.toJSON()).setRequestFlags(4L).setType(1L).setNotificationVisibility(0).setVisibleInDownloadsUi(true);
        // The parent's platform id becomes the group id that child requests set; the returned
        // transaction stays empty until the add methods fill it.
        long groupId = this.dm.enqueue(parentRequest);
        return new PlatformTransaction(groupId, this.dm.createTransaction());
    }

    @Override
    public final DownloadTransaction startWhisperCacheDownload(CustomDownloadId customDownloadId, String remoteUrl, DownloadType downloadType) {
        IAmazonDownloadManager.ARequest request = this.dm.createRequest(remoteUrl).setAppDownloadId(customDownloadId.toJSON()).setNotificationVisibility(2).setVisibleInDownloadsUi(false);
        // Cache downloads also set type 3; both kinds carry flag 4, so neither counts as
        // incomplete in the query methods.
        if (DownloadType.Cache == downloadType) {
            request.setType(3L).setRequestFlags(4L);
        } else {
            request.setRequestFlags(4L);
        }
        return new PlatformTransaction(this.dm.enqueue(request), this.dm.createTransaction());
    }

    /**
     * Submits all requests queued into the transaction at once; the cast throws for any other
     * DownloadTransaction type.
     */
    @Override
    public final void commitDownloadRequest(DownloadTransaction downloadTransaction) {
        ((PlatformTransaction) downloadTransaction).transaction.doTransaction();
    }

    @Override
    public final void addSingleItemDownloadRequest(CustomDownloadId customDownloadId, String url, String fileName, String title, Uri iconUri) {
        // Enqueued directly, outside any transaction or group, with its own title and icon and
        // shown in the downloads UI.
        this.dm.enqueue(this.dm.createRequest(Uri.parse(url)).setTitle(title).setIconUri(iconUri).setAppDownloadId(customDownloadId.toJSON()).setRequestFlags(136L).setType(1L).setDestinationUri(getFileUri(fileName)).setMimeType(getMimeType(customDownloadId.getMediaType())).setForegroundState().setNotificationVisibility(0).setVisibleInDownloadsUi(true));
    }

    @Override
    public final void addWhisperCacheDownloadRequest(CustomDownloadId customDownloadId, String remoteUrl, String fileName, DownloadType downloadType, DownloadTransaction downloadTransaction) {
        PlatformTransaction platformTransaction = (PlatformTransaction) downloadTransaction;
        // Every folder from the file's parent up to cacheDir is created if needed and shared, e.g.
        // cacheDir/a/b/x.jpg shares cacheDir/a/b, then cacheDir/a, then cacheDir. The walk stops
        // only on reaching cacheDir, so fileName must lie beneath it; a parent equal to cacheDir
        // relies on the constructor's share.
        File parentFile = new File(fileName).getParentFile();
        if (!parentFile.equals(this.cacheDir)) {
            // A failed mkdirs is only logged; sharing and queuing still go ahead.
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                GLogger.w("com.amazon.gallery.framework.network.download.FileDownloadManager", "Can't create a folder %s for downloading assets", parentFile.getAbsolutePath());
            }
            // Share every folder from the target folder up to the cache directory
            while (true) {
                String absolutePath = parentFile.getAbsolutePath();
                if (!SharedAssetStorage.shareFileOrDirectory(absolutePath, true, true, true)) {
                    GLogger.w("com.amazon.gallery.framework.network.download.FileDownloadManager", "Can't give permissions on folder %s for download assets", absolutePath);
                }
                if (parentFile.equals(this.cacheDir)) {
                    break;
                } else {
                    parentFile = parentFile.getParentFile();
                }
            }
        }
        // Unlike the other requests, this one limits network types through
        // setAllowedNetworkTypes(2) and joins the transaction's group.
        IAmazonDownloadManager.ARequest request = this.dm.createRequest(Uri.parse(remoteUrl)).setAppDownloadId(customDownloadId.toJSON()).setRequestFlags(136L).setAllowedNetworkTypes(2).setDestinationUri(getFileUri(fileName)).setNotificationVisibility(2).setVisibleInDownloadsUi(false).setGroupId(platformTransaction.groupId);
        if (DownloadType.Cache == downloadType) {
            request.setType(3L);
        }
        platformTransaction.transaction.enqueue(request);
    }

    private static Uri getFileUri(String fileName) {
        return Uri.fromFile(new File(fileName + ".tmp"));
    }

    private static String getMimeType(MediaType mediaType) {
        // Any type other than PHOTO, null included, is sent as video/mp4.
        return mediaType == MediaType.PHOTO ? "image/jpeg" : "video/mp4";
    }

    @Override
    public final void onProgressUpdate(long platformDownloadId, String appDownloadIdJson, long totalDownloaded, long bytesFetchedFromCache, long bytesFetchedFromWhisper) {
        boolean result = getCallback(CustomDownloadId.parse(appDownloadIdJson)) != null;
    }

    @Override
    public final void onStateUpdate(long downloadId, String appDownloadId, IAmazonDownloadManager.IDownloadStatus downloadStatus, long cookie) {
        boolean hasClientCallback;
        // Updates for ids without a callback are ignored; translated status 8 passes the
        // downloaded file, 16 passes a readable reason, and other statuses do nothing.
        CustomDownloadId customDownloadId = CustomDownloadId.parse(appDownloadId);
        FileDownloadCallback callback = getCallback(customDownloadId);
        if (callback != null) {
            switch (downloadStatus.getTranslatedStatus()) {
                case 8:
                    // The platform's URI string is turned into a java.net.URI and then a File,
                    // which accepts only a file-scheme URI.
                    callback.onDownloadCompleted(customDownloadId, new File(URI.create(this.dm.getUriForDownloadedFile(downloadId).toString())));
                    hasClientCallback = true;
                    break;
                case 16:
                    // Known reason codes get fixed text, and 400 to 488 or 500 to 600 report the
                    // HTTP code, e.g. 404 gives "Http Response Code is 404"; 490 is matched
                    // earlier as Canceled, and codes such as 489 or 700 stay Unavailable.
                    long statusReason = downloadStatus.getReason();
                    String failedReason = "Unavailable";
                    if (statusReason == 1001) {
                        failedReason = "File Error";
                    } else if (statusReason == 1002) {
                        failedReason = "Unhandled Http Code";
                    } else if (statusReason == 1004) {
                        failedReason = "Http Data Error";
                    } else if (statusReason == 1005) {
                        failedReason = "Too Many Redirects";
                    } else if (statusReason == 1006) {
                        failedReason = "Insufficient Space";
                    } else if (statusReason == 1007) {
                        failedReason = "Device Not found";
                    } else if (statusReason == 1008) {
                        failedReason = "Cannot Resume";
                    } else if (statusReason == 490) {
                        failedReason = "Canceled";
                    } else if (statusReason == 1009) {
                        failedReason = "File Already Exists";
                    } else if (statusReason == 1010) {
                        failedReason = "Error: Blocked";
                    } else if (statusReason == 1000) {
                        failedReason = "Error Unknown";
                    } else if ((statusReason >= 400 && statusReason <= 488) || (statusReason >= 500 && statusReason <= 600)) {
                        failedReason = "Http Response Code is " + statusReason;
                    }
                    callback.onDownloadFail(customDownloadId, failedReason);
                    hasClientCallback = true;
                    break;
                default:
                    hasClientCallback = false;
                    break;
            }
        } else {
            hasClientCallback = false;
        }
    }

    @Override
    public final Set<CustomDownloadId> getIncompleteDownloads() {
        Set<CustomDownloadId> incompleteDownloads = new HashSet<>();
        // The query runs before the try, so a failing query propagates rather than being logged;
        // entries with request flag 4, the parent and whisper-start requests, are skipped.
        IAmazonDownloadManager.ResultSet resultSet = this.dm.createQuery().setFilterBySelf().incompleteDownloads().runQuery();
        try {
            while (resultSet.hasNext()) {
                resultSet.moveToNext();
                if (!resultSet.checkRequestFlags(4L)) {
                    incompleteDownloads.add(CustomDownloadId.parse(resultSet.getAppDownloadId()));
                }
            }
        } finally {
            resultSet.close();
        }
        return incompleteDownloads;
    }

    @Override
    public final boolean hasIncompleteDownloads() {
        // Same filter as getIncompleteDownloads but returns on the first match; the finally block
        // closes the result set on either return.
        IAmazonDownloadManager.ResultSet resultSet = this.dm.createQuery().setFilterBySelf().incompleteDownloads().runQuery();
        try {
            while (resultSet.hasNext()) {
                resultSet.moveToNext();
                if (!resultSet.checkRequestFlags(4L)) {
                    return true;
                }
            }
            return false;
        } finally {
            resultSet.close();
        }
    }

    @Override
    public final void clearDownloadQueue() {
        // Runs on a new thread so the caller returns at once. The query has no incomplete filter,
        // so this caller's downloads are removed one by one, finished ones included; a failure is
        // logged and stops the loop.
        new Thread() {
            @Override
            public final void run() {
                IAmazonDownloadManager.ResultSet resultSet = null;
                int i = 0;
                try {
                    resultSet = PlatformDownloadManager.this.dm.createQuery().setFilterBySelf().runQuery();
                    while (resultSet.hasNext()) {
                        i++;
                        resultSet.moveToNext();
                        PlatformDownloadManager.this.dm.remove(new long[]{resultSet.getDownloadId()});
                    }
                } catch (Throwable e) {
                    GLogger.ex("com.amazon.gallery.framework.network.download.FileDownloadManager", "#clearDownloadQueue failed", e);
                } finally {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                }
            }
        }.start();
    }
}
