// Stand-in for the Fire OS download callback service (com.amazon.android.app): the base of the
// app's service that the download service reports finished downloads to. The download service
// starts it with ACTION_DOWNLOAD_COMPLETE and the download's details as extras, and this base hands
// them to onDownloadComplete.
package com.amazon.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public abstract class IAmzCallbackService extends Service {

    public static final String ACTION_DOWNLOAD_COMPLETE = "com.amazon.android.app.action.DOWNLOAD_COMPLETE";
    static final String EXTRA_DOWNLOAD_ID = "downloadId";
    static final String EXTRA_APP_DOWNLOAD_ID = "appDownloadId";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_REASON = "reason";
    static final String EXTRA_DESTINATION = "destination";
    static final String EXTRA_LENGTH = "length";

    public abstract void onDownloadComplete(long downloadId, String appDownloadId,
            IAmazonDownloadManager.IDownloadStatus status, String destination, long length);

    public abstract void onHeadersAvailable(long downloadId, String appDownloadId, Map<String, String> headers);

    /** Asked for a new address when a download's address has expired. */
    public abstract IAmazonDownloadManager.IOnDemandRequestUpdate getUpdatedRequest(long downloadId, String appDownloadId);

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            onDownloadComplete(intent.getLongExtra(EXTRA_DOWNLOAD_ID, -1), intent.getStringExtra(EXTRA_APP_DOWNLOAD_ID),
                    new AmazonDownloadManager.Status(intent.getIntExtra(EXTRA_STATUS, 0), intent.getLongExtra(EXTRA_REASON, 0)),
                    intent.getStringExtra(EXTRA_DESTINATION), intent.getLongExtra(EXTRA_LENGTH, 0));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
