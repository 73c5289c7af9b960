// Stand-in for the Fire OS download service (com.amazon.android.app): the "amazon_download"
// system service. It keeps the queued downloads and fetches each one that has a destination, one
// at a time on a worker thread, from an http, https or file address. A request without a
// destination stands for the group of requests that name it as their group, and ends when they
// have all ended, failed if any failed. Observers hear every state change; a fetched download
// that ends is also sent to the app's callback service (IAmzCallbackService).
package com.amazon.android.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AmazonDownloadManager implements IAmazonDownloadManager {

    private static final long ERROR_UNKNOWN = 1000;

    static final class Status implements IDownloadStatus {
        private final int status;
        private final long reason;

        Status(final int status, final long reason) {
            this.status = status;
            this.reason = reason;
        }

        @Override
        public int getTranslatedStatus() {
            return status;
        }

        @Override
        public long getReason() {
            return reason;
        }
    }

    private static final class Download {
        final long id;
        final ARequest request;
        int status = STATUS_PENDING;
        long length;

        Download(final long id, final ARequest request) {
            this.id = id;
            this.request = request;
        }

        boolean isComplete() {
            return status == STATUS_SUCCESSFUL || status == STATUS_FAILED;
        }
    }

    private final Context context;
    private final Map<Long, Download> downloads = new LinkedHashMap<Long, Download>();
    private final CopyOnWriteArraySet<IDownloadObserver> observers = new CopyOnWriteArraySet<IDownloadObserver>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "AmazonDownloadManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private long nextId = 1;

    public AmazonDownloadManager(final Context context) {
        this.context = context;
    }

    @Override
    public ARequest createRequest(final String uri) {
        return new ARequest(Uri.parse(uri));
    }

    @Override
    public ARequest createRequest(final Uri uri) {
        return new ARequest(uri);
    }

    @Override
    public long enqueue(final ARequest request) {
        final Download download;
        synchronized (downloads) {
            download = new Download(nextId++, request);
            downloads.put(download.id, download);
        }
        if (request.destinationUri != null) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    fetch(download);
                }
            });
        }
        return download.id;
    }

    @Override
    public ITransaction createTransaction() {
        return new ITransaction() {
            private final List<ARequest> requests = new ArrayList<ARequest>();

            @Override
            public void enqueue(final ARequest request) {
                requests.add(request);
            }

            /** All are queued before any of them can end its group. */
            @Override
            public void doTransaction() {
                synchronized (downloads) {
                    for (final ARequest request : requests) {
                        AmazonDownloadManager.this.enqueue(request);
                    }
                }
                requests.clear();
            }
        };
    }

    @Override
    public AQuery createQuery() {
        return new AQuery() {
            private boolean incompleteOnly;

            @Override
            public AQuery setFilterBySelf() {
                return this;
            }

            @Override
            public AQuery incompleteDownloads() {
                incompleteOnly = true;
                return this;
            }

            @Override
            public ResultSet runQuery() {
                final List<Download> rows = new ArrayList<Download>();
                synchronized (downloads) {
                    for (final Download download : downloads.values()) {
                        if (!incompleteOnly || !download.isComplete()) {
                            rows.add(download);
                        }
                    }
                }
                return new Rows(rows);
            }
        };
    }

    private static final class Rows implements ResultSet {
        private final List<Download> rows;
        private int position = -1;

        Rows(final List<Download> rows) {
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            return position + 1 < rows.size();
        }

        @Override
        public void moveToNext() {
            position++;
        }

        @Override
        public long getDownloadId() {
            return rows.get(position).id;
        }

        @Override
        public String getAppDownloadId() {
            return rows.get(position).request.appDownloadId;
        }

        @Override
        public boolean checkRequestFlags(final long flags) {
            return (rows.get(position).request.requestFlags & flags) == flags;
        }

        @Override
        public void close() {
        }
    }

    @Override
    public void remove(final long[] downloadIds) {
        final List<Download> groups = new ArrayList<Download>();
        synchronized (downloads) {
            for (final long id : downloadIds) {
                final Download download = downloads.remove(id);
                if (download != null && downloads.containsKey(download.request.groupId)) {
                    groups.add(downloads.get(download.request.groupId));
                }
            }
        }
        for (final Download group : groups) {
            endGroupIfDone(group);
        }
    }

    @Override
    public Uri getUriForDownloadedFile(final long downloadId) {
        synchronized (downloads) {
            final Download download = downloads.get(downloadId);
            if (download == null || download.status != STATUS_SUCCESSFUL) {
                return null;
            }
            return download.request.destinationUri != null ? download.request.destinationUri : download.request.uri;
        }
    }

    @Override
    public void requestProgressUpdates(final IDownloadObserver observer, final boolean enable) {
        if (enable) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    private boolean isQueued(final Download download) {
        synchronized (downloads) {
            return downloads.get(download.id) == download;
        }
    }

    /** Fetches the download's address into its destination; a removed download is dropped. */
    private void fetch(final Download download) {
        if (!isQueued(download)) {
            return;
        }
        setStatus(download, STATUS_RUNNING, 0);
        final File file = new File(download.request.destinationUri.getPath());
        long reason = 0;
        try {
            final URLConnection connection = new URL(download.request.uri.toString()).openConnection();
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                reason = ((HttpURLConnection) connection).getResponseCode();
            } else {
                final InputStream in = connection.getInputStream();
                try {
                    download.length = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    in.close();
                }
            }
        } catch (final IOException e) {
            reason = ERROR_UNKNOWN;
        }
        if (!isQueued(download)) {
            file.delete();
            return;
        }
        for (final IDownloadObserver observer : observers) {
            observer.onProgressUpdate(download.id, download.request.appDownloadId, download.length, 0, 0);
        }
        final int status = reason == 0 ? STATUS_SUCCESSFUL : STATUS_FAILED;
        context.startService(new Intent(IAmzCallbackService.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName())
                .putExtra(IAmzCallbackService.EXTRA_DOWNLOAD_ID, download.id)
                .putExtra(IAmzCallbackService.EXTRA_APP_DOWNLOAD_ID, download.request.appDownloadId)
                .putExtra(IAmzCallbackService.EXTRA_STATUS, status)
                .putExtra(IAmzCallbackService.EXTRA_REASON, reason)
                .putExtra(IAmzCallbackService.EXTRA_DESTINATION, download.request.destinationUri.toString())
                .putExtra(IAmzCallbackService.EXTRA_LENGTH, download.length));
        end(download, status, reason);
    }

    private void setStatus(final Download download, final int status, final long reason) {
        synchronized (downloads) {
            download.status = status;
        }
        final Status state = new Status(status, reason);
        for (final IDownloadObserver observer : observers) {
            observer.onStateUpdate(download.id, download.request.appDownloadId, state, 0);
        }
    }

    private void end(final Download download, final int status, final long reason) {
        setStatus(download, status, reason);
        final Download group;
        synchronized (downloads) {
            group = downloads.get(download.request.groupId);
        }
        if (group != null) {
            endGroupIfDone(group);
        }
    }

    /** Ends a group once it has members and they have all ended. */
    private void endGroupIfDone(final Download group) {
        boolean hasMembers = false;
        boolean failed = false;
        synchronized (downloads) {
            if (group.isComplete()) {
                return;
            }
            for (final Download download : downloads.values()) {
                if (download.request.groupId == group.id) {
                    if (!download.isComplete()) {
                        return;
                    }
                    hasMembers = true;
                    failed |= download.status == STATUS_FAILED;
                }
            }
        }
        if (hasMembers) {
            end(group, failed ? STATUS_FAILED : STATUS_SUCCESSFUL, failed ? ERROR_UNKNOWN : 0);
        }
    }
}
