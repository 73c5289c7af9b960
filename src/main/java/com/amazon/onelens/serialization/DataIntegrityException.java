/*
 * Unchecked, so decoding errors pass out through callbacks and interfaces that declare no
 * exceptions.
 */
package com.amazon.onelens.serialization;

/**
 * Thrown when bytes or {@link com.amazon.adrive.setrec.SyncKey}s don't describe a valid message
 * or object: truncated or malformed input, or keys that conflict with each other.
 */
public class DataIntegrityException extends RuntimeException {
    public DataIntegrityException(final String message) {
        super(message);
    }
}
