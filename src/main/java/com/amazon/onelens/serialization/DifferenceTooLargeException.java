/*
 * Checked, so every caller of a method that declares it must handle the fallback explicitly.
 */
package com.amazon.onelens.serialization;

/**
 * Thrown when the difference between two peers is too large for incremental sync, so that the
 * caller falls back to a full sync.
 */
public class DifferenceTooLargeException extends Exception {
    public DifferenceTooLargeException(final String message) {
        super(message);
    }
}
