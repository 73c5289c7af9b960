/*
 * Wraps a download stream so that reads, skips and closes go straight to it. It also keeps the
 * byte length the server announced, for readers that need a size up front.
 */
package com.amazon.photos.provider;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The content of a download from the cloud drive, with the length the server announced.
 */
public class CloudDriveInputStream extends FilterInputStream {

    private final long contentLength;

    /**
     * @param contentLength the announced length in bytes, negative when unknown
     */
    public CloudDriveInputStream(final InputStream input, final long contentLength) {
        super(input);
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        // A negative value means the length is unknown, so check for it before using the value as
        // a buffer size or a progress total.
        return contentLength;
    }
}
