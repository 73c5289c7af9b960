// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** The image can't take the call in its state (released, or still acting). */
public class SicsIllegalStateException extends SicsException {
    public SicsIllegalStateException(final String message) {
        super(message);
    }
}
