/*
 * Marks the failures that may pass on a retry, the counterpart of TerminalException. It is built
 * either from a cause or from a request URI and HTTP status line, formatted the same way
 * TerminalException formats them.
 */
package com.amazon.gallery.framework.network.exceptions;

import org.apache.http.StatusLine;

/**
 * A network operation failed, and may succeed when it is tried again.
 */
public class TransientException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransientException(final Throwable cause) {
        super(cause);
    }

    /**
     * The request to the uri was answered with the status.
     */
    public TransientException(final String uri, final StatusLine statusLine) {
        super(String.format("HTTP request [%s] failed with %s", uri, statusLine));
    }
}
