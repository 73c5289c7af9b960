/*
 * Checked exception for failed texture fills, with the usual message and cause constructors, so
 * callers must handle or declare it.
 */
package com.amazon.gallery.foundation.gfx;

/**
 * Thrown when a texture source cannot fill a texture for a resource.
 */
public class FillTextureException extends Exception {

    public FillTextureException() {
        super();
    }

    public FillTextureException(String message) {
        super(message);
    }

    public FillTextureException(String message, Throwable cause) {
        super(message, cause);
    }
}
