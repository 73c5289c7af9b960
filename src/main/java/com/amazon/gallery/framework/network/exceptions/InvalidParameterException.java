/*
 * RestClient throws this when a request's arguments are missing or invalid, before anything is
 * sent.
 */
package com.amazon.gallery.framework.network.exceptions;

/**
 * An operation could not be built from its parameters.
 */
public class InvalidParameterException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException(final String message) {
        super(message);
    }
}
