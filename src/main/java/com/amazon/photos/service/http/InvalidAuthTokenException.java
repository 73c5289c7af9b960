package com.amazon.photos.service.http;

/**
 * Thrown when some kind of authentication token is needed for an operation and either
 * isn't provided, or is missing/invalid.
 */
public class InvalidAuthTokenException extends TransientException {
    /**
     * Only the implicit no-arg constructor exists, so no message or cause can be attached.
     */
    private static final long serialVersionUID = 1L;
}
