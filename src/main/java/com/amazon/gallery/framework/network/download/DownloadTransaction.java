package com.amazon.gallery.framework.network.download;

/**
 * Download requests gathered to be sent together, under one parent download.
 */
public interface DownloadTransaction {
}
