/*
 * Always carries the same fixed message, since its only constructor takes no arguments; it counts
 * as a terminal failure.
 */
package com.amazon.gallery.framework.network.exceptions;

/**
 * The device has no network connection, or none that the operation may use.
 */
public class NoNetworkException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public NoNetworkException() {
        super("No network connection available");
    }
}
