/*
 * Marks a terminal failure as expected, so catch sites can tell it apart from other
 * TerminalExceptions by its type. It carries a message and an optional cause, and like any
 * TerminalException it is not retried.
 */
package com.amazon.photos.service.http;

/**
 * A terminal failure that is expected in normal use, such as a request made without a registered
 * account.
 */
public class AcceptableTerminalException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public AcceptableTerminalException(final String message) {
        super(message);
    }

    public AcceptableTerminalException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
