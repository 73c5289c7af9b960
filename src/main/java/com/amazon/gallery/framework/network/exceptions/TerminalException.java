/*
 * Marks the failures that retrying will not fix, the counterpart of TransientException, with
 * specific refusals as subclasses. Besides the message and cause constructors, one formats the
 * request URI and HTTP status line into its message, as in "HTTP request [uri] failed with
 * status".
 */
package com.amazon.gallery.framework.network.exceptions;

import org.apache.http.StatusLine;

/**
 * A network operation failed for good: trying it again gives the same failure.
 */
public class TerminalException extends Exception {

    private static final long serialVersionUID = 1L;

    public TerminalException(final String message) {
        super(message);
    }

    public TerminalException(final Throwable cause) {
        super(cause);
    }

    public TerminalException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * The request to the uri was answered with the status.
     */
    public TerminalException(final String uri, final StatusLine statusLine) {
        super(String.format("HTTP request [%s] failed with %s", uri, statusLine));
    }
}
