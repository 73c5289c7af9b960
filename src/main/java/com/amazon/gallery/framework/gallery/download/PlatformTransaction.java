/*
 * Pairs the group id of an enqueued parent download with the platform transaction into which child
 * requests are queued and later committed together.
 */
package com.amazon.gallery.framework.gallery.download;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.gallery.framework.network.download.DownloadTransaction;

public final class PlatformTransaction implements DownloadTransaction {
    final long groupId;
    final IAmazonDownloadManager.ITransaction transaction;

    public PlatformTransaction(long groupId, IAmazonDownloadManager.ITransaction transaction) {
        this.groupId = groupId;
        this.transaction = transaction;
    }
}
