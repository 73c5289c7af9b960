// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/**
 * A cache of decoded images. Requests made between startTransaction() and commitTransaction()
 * take effect together at the commit; requests made outside a transaction take effect at once.
 * Images then step one state at a time towards the requested state, and each step and each error
 * is told to the image's and the cache's observers on the main thread.
 */
public interface ISicsCache {
    ISicsConfig getConfig();

    /** @return whether the cache has started and is not shut down */
    boolean isReady();

    /** @return the one image of the cache for this file */
    ISicsImage get(IFileIdentifier fileId) throws SicsNotReadyException;

    void startTransaction() throws SicsTransactionException;

    /** @param name names the transaction in the log */
    void startTransaction(String name) throws SicsTransactionException;

    /** @return whether the transaction held any request */
    boolean commitTransaction() throws SicsTransactionException;

    /** Requests the state given for every image that is or is becoming Available, then trims. */
    void evictAllAvailableAndTrim(SicsImageState state) throws SicsNotReadyException;

    void registerObserver(ISicsObserver observer);

    void deregisterObserver(ISicsObserver observer);

    /**
     * Forgets the images that rest at NotLoaded with no observer and no user object; they are no
     * longer valid, and get() makes new ones for their files.
     */
    void trimMemory() throws SicsNotReadyException;

    /** Stops the cache: its images are dropped and are no longer valid. */
    void shutdown() throws SicsNotReadyException;
}
