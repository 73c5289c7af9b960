// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

import android.graphics.drawable.Drawable;

/** One image of a cache, with its states, priority, observers and a user object. */
public interface ISicsImage {
    IFileIdentifier getFileIdentifier();

    /** @return false once the image was released or trimmed, or its cache shut down */
    boolean isValid();

    SicsImageState getImageState(SicsOperationProgress progress);

    /** @return the requested priority, or for any other progress the one the image last stepped at */
    long getPriority(SicsOperationProgress progress);

    void requestImageState(SicsImageState state) throws SicsIllegalStateException;

    /** Images with higher priority are decoded first. */
    void requestPriority(long priority) throws SicsIllegalStateException;

    /** @return the decoded image while the image is Available, else null */
    Drawable getDrawable();

    void setUserObject(Object userObject);

    Object getUserObject();

    void registerObserver(ISicsObserver observer);

    void deregisterObserver(ISicsObserver observer);

    /** Drops the image from its cache; it must rest at NotLoaded. */
    void release() throws SicsIllegalStateException;
}
