// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** A failure of the image cache. */
public class SicsException extends Exception {
    public SicsException(final String message) {
        super(message);
    }
}
