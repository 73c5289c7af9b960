// Stand-in for the Fire OS download manager (com.amazon.android.app): the "amazon_download"
// system service's interface, its requests, queries, transactions and callbacks. AmazonDownloadManager
// is the service.
package com.amazon.android.app;

import android.net.Uri;
import android.util.Pair;

import java.util.List;

public interface IAmazonDownloadManager {

    /** The statuses of DownloadManager. */
    int STATUS_PENDING = 1;
    int STATUS_RUNNING = 2;
    int STATUS_SUCCESSFUL = 8;
    int STATUS_FAILED = 16;

    ARequest createRequest(String uri);

    ARequest createRequest(Uri uri);

    /** Queues the request and returns its download id. */
    long enqueue(ARequest request);

    ITransaction createTransaction();

    AQuery createQuery();

    /** Drops the downloads, stopping those that run. */
    void remove(long[] downloadIds);

    /** Returns the file of a successful download (a group's own address), or null. */
    Uri getUriForDownloadedFile(long downloadId);

    /** Starts (enable true) or stops telling the observer of state and progress changes. */
    void requestProgressUpdates(IDownloadObserver observer, boolean enable);

    /**
     * One download. A request with a destination is fetched into it; one without stands for the
     * group of requests that carry its download id as their group id, and ends when they all
     * have.
     */
    final class ARequest {
        final Uri uri;
        String appDownloadId;
        long requestFlags;
        Uri destinationUri;
        long groupId = -1;

        ARequest(final Uri uri) {
            this.uri = uri;
        }

        public ARequest setAppDownloadId(final String appDownloadId) {
            this.appDownloadId = appDownloadId;
            return this;
        }

        public ARequest setRequestFlags(final long requestFlags) {
            this.requestFlags = requestFlags;
            return this;
        }

        public ARequest setDestinationUri(final Uri destinationUri) {
            this.destinationUri = destinationUri;
            return this;
        }

        public ARequest setGroupId(final long groupId) {
            this.groupId = groupId;
            return this;
        }

        /** The service fetches every download alike, whatever its type, MIME type, title or icon. */
        public ARequest setType(final long type) {
            return this;
        }

        public ARequest setMimeType(final String mimeType) {
            return this;
        }

        public ARequest setTitle(final String title) {
            return this;
        }

        public ARequest setIconUri(final Uri iconUri) {
            return this;
        }

        /** This device has no notifications, downloads UI, network choice or background limits. */
        public ARequest setNotificationVisibility(final int visibility) {
            return this;
        }

        public ARequest setVisibleInDownloadsUi(final boolean visible) {
            return this;
        }

        public ARequest setAllowedNetworkTypes(final int networkTypes) {
            return this;
        }

        public ARequest setForegroundState() {
            return this;
        }
    }

    /** Requests queued together by doTransaction. */
    interface ITransaction {

        void enqueue(ARequest request);

        void doTransaction();
    }

    /** Selects downloads; every download on this device is the app's own. */
    interface AQuery {

        AQuery setFilterBySelf();

        /** Keeps the downloads that have neither succeeded nor failed. */
        AQuery incompleteDownloads();

        ResultSet runQuery();
    }

    interface ResultSet {

        boolean hasNext();

        void moveToNext();

        long getDownloadId();

        String getAppDownloadId();

        /** True when the download's request carries all the given flags. */
        boolean checkRequestFlags(long flags);

        void close();
    }

    interface IDownloadStatus {

        int getTranslatedStatus();

        /** The HTTP code, or a 1000s error code, of a failed download. */
        long getReason();
    }

    interface IDownloadObserver {

        void onStateUpdate(long downloadId, String appDownloadId, IDownloadStatus status, long cookie);

        void onProgressUpdate(long downloadId, String appDownloadId, long totalDownloaded,
                long bytesFetchedFromCache, long bytesFetchedFromWhisper);
    }

    /** A new address and headers for a request whose address expired. */
    interface IOnDemandRequestUpdate {

        String getNewUrl();

        List<Pair<String, String>> getAdditionalHeaders();
    }
}
