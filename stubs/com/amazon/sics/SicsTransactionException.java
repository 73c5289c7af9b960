// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** A transaction is misused, or the cache is shut down. */
public class SicsTransactionException extends SicsException {
    public SicsTransactionException(final String message) {
        super(message);
    }
}
