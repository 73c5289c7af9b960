/*
 * Declares the download manager's contract. A batch is started with startDownload or
 * startWhisperCacheDownload, filled through the matching add method using the transaction that
 * start returns, and sent with commitDownloadRequest; a lone item goes through
 * addSingleItemDownloadRequest instead. Each request carries a CustomDownloadId, which is how
 * results reach the batch's callback and how cancelDownload, removeDownload and the
 * incomplete-download queries find downloads.
 */
package com.amazon.gallery.framework.network.download;

import android.net.Uri;

import com.amazon.gallery.framework.model.ObjectID;

import java.util.Set;

/**
 * Downloads cloud media items to the device through the system's download service: a batch is
 * started with startDownload, its items are added to the transaction it returns, and the
 * transaction is committed; the batch's callback is told how each item ends, and how the batch
 * ends, with the file of the batch's own address (a file: URI).
 */
public interface GalleryDownloadManager {
    void init();

    DownloadTransaction startDownload(CustomDownloadId customDownloadId, FileDownloadCallback callback, String uri, Uri iconUri);

    void addDownloadRequest(CustomDownloadId customDownloadId, String url, String fileName, DownloadTransaction transaction);

    void commitDownloadRequest(DownloadTransaction transaction);

    void addSingleItemDownloadRequest(CustomDownloadId customDownloadId, String url, String fileName, String title, Uri iconUri);

    /**
     * The DownloadType given here decides whether the batch's files go to cache or stay on the
     * device.
     */
    DownloadTransaction startWhisperCacheDownload(CustomDownloadId customDownloadId, String remoteUrl, DownloadType downloadType);

    void addWhisperCacheDownloadRequest(CustomDownloadId customDownloadId, String remoteUrl, String fileName,
                                        DownloadType downloadType, DownloadTransaction transaction);

    /**
     * Cancels the incomplete downloads of the id's batch.
     */
    void cancelDownload(CustomDownloadId customDownloadId);

    /**
     * Cancels the incomplete downloads of the batch named by the collection's id.
     */
    void removeDownload(ObjectID tagId);

    Set<CustomDownloadId> getIncompleteDownloads();

    boolean hasIncompleteDownloads();

    void clearDownloadQueue();
}
