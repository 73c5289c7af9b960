// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/**
 * Told of a cache's or an image's changes. Callbacks arrive on the main thread, never inside a call
 * into the cache.
 */
public interface ISicsObserver {
    void onSicsError(ISicsImage image, SicsError error);

    /** The image took one step between states; its Previous and Current states tell which. */
    void onSicsImageChanged(ISicsImage image);

    void onSicsReady();
}
