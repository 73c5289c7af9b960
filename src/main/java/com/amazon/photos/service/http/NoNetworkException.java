/*
 * Reports that the device has no connection; being terminal, it fails at once without retry
 * pauses.
 */
package com.amazon.photos.service.http;

/**
 * The device has no network connection.
 */
public class NoNetworkException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public NoNetworkException() {
        super("No network connection available");
    }
}
