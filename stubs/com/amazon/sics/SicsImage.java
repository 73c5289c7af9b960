// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

import android.graphics.drawable.Drawable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** An image of a {@link SicsCache}; the cache moves it between states on the main thread. */
final class SicsImage implements ISicsImage {
    private final SicsCache mCache;
    private final IFileIdentifier mFileId;
    final Set<ISicsObserver> mObservers = new CopyOnWriteArraySet<ISicsObserver>();
    SicsImageState mPrevious = SicsImageState.NotLoaded;
    SicsImageState mCurrent = SicsImageState.NotLoaded;
    /** The state of the step under way, or null. */
    SicsImageState mPending;
    SicsImageState mRequest = SicsImageState.NotLoaded;
    long mRequestPriority;
    long mPriority;
    Drawable mDrawable;
    Object mUserObject;
    boolean mValid = true;

    SicsImage(final SicsCache cache, final IFileIdentifier fileId) {
        mCache = cache;
        mFileId = fileId;
    }

    @Override
    public IFileIdentifier getFileIdentifier() {
        return mFileId;
    }

    @Override
    public boolean isValid() {
        return mValid;
    }

    @Override
    public SicsImageState getImageState(final SicsOperationProgress progress) {
        switch (progress) {
            case Previous:
                return mPrevious;
            case Pending:
                return mPending != null ? mPending : mCurrent;
            case Request:
                return mRequest;
            default:
                return mCurrent;
        }
    }

    @Override
    public long getPriority(final SicsOperationProgress progress) {
        return progress == SicsOperationProgress.Request ? mRequestPriority : mPriority;
    }

    @Override
    public void requestImageState(final SicsImageState state) throws SicsIllegalStateException {
        checkValid();
        mRequest = state;
        mCache.requested(this);
    }

    @Override
    public void requestPriority(final long priority) throws SicsIllegalStateException {
        checkValid();
        mRequestPriority = priority;
        mCache.requested(this);
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public void setUserObject(final Object userObject) {
        mUserObject = userObject;
    }

    @Override
    public Object getUserObject() {
        return mUserObject;
    }

    @Override
    public void registerObserver(final ISicsObserver observer) {
        mObservers.add(observer);
    }

    @Override
    public void deregisterObserver(final ISicsObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public void release() throws SicsIllegalStateException {
        checkValid();
        if (mCurrent != SicsImageState.NotLoaded || mRequest != SicsImageState.NotLoaded || mPending != null) {
            throw new SicsIllegalStateException("image still acting: " + this);
        }
        mCache.forget(this);
    }

    private void checkValid() throws SicsIllegalStateException {
        if (!mValid) {
            throw new SicsIllegalStateException("image no longer valid: " + mFileId);
        }
    }

    @Override
    public String toString() {
        return mFileId + " [" + mCurrent + (mPending != null ? " -> " + mPending : "") + ", requested " + mRequest
                + "]";
    }
}
