/*
 * Signals that an operation could not be built from its inputs; being terminal, it is never
 * retried.
 */
package com.amazon.photos.service.http;

/**
 * An operation could not be built from its parameters.
 */
public class InvalidParameterException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
