/*
 * Holds an asset's content stream together with its original file size, content length and pixel
 * dimensions. It also keeps the optional ReusedBufferHttpEntity the stream may read from, so one
 * close releases both.
 */
package com.amazon.gallery.framework.network.http;

import java.io.IOException;
import java.io.InputStream;

public final class AssetInputStream {
    private final ReusedBufferHttpEntity entity;
    public final long originalFileSizeBytes;
    public final long contentLength;
    public InputStream inputStream;
    public final int width;
    public final int height;

    public AssetInputStream(ReusedBufferHttpEntity entity, InputStream inputStream, long originalFileSize, long contentLength, int width, int height) {
        this.entity = entity;
        this.inputStream = inputStream;
        this.originalFileSizeBytes = originalFileSize;
        this.contentLength = contentLength;
        this.width = width;
        this.height = height;
    }

    /**
     * Closes the stream first, then the entity, which returns its pooled buffer if it borrowed
     * one; a null entity is skipped.
     */
    public final void close() throws IOException {
        this.inputStream.close();
        if (this.entity != null) {
            this.entity.close();
        }
    }
}
