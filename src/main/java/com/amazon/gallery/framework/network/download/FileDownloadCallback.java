/*
 * Gets each download's outcome with its id: the finished file on success, or a reason text on
 * failure.
 */
package com.amazon.gallery.framework.network.download;

import java.io.File;

/**
 * Told how the downloads started under one id end.
 */
public interface FileDownloadCallback {
    void onDownloadCompleted(CustomDownloadId customDownloadId, File file);

    void onDownloadFail(CustomDownloadId customDownloadId, String reason);
}
