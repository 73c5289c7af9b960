/*
 * Signals an upload refused for full cloud storage; being terminal, a retry would fail the same
 * way.
 */
package com.amazon.gallery.framework.network.exceptions;

/**
 * The cloud refused an upload because the customer's storage is full.
 */
public class CloudStorageLimitException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public CloudStorageLimitException(final String message) {
        super(message);
    }
}
