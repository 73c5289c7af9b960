// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** The cache is not ready (not yet started, or shut down). */
public class SicsNotReadyException extends SicsException {
    public SicsNotReadyException(final String message) {
        super(message);
    }
}
