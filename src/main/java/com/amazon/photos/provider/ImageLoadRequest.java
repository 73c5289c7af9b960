/*
 * Tracks one request to load a photo at a given size through a small state machine guarded by
 * statusLock. Each request starts IN_PROGRESS and moves at most once, through cancel, fail or
 * succeed, to CANCELLED, FAILED or SUCCEEDED. Whichever of those calls runs first wins, and the
 * others return false. Each transition notifies all threads blocked in waitUntilComplete, and the
 * query methods read the status under the same lock.
 */
package com.amazon.photos.provider;

import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.local.LocalPhoto;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/** Represents a request for a photo to be loaded at a given size. */
public class ImageLoadRequest
{
    private static final String TAG = "ImageLoadRequest";

    @NonNull
    final Photo photo;
    @NonNull
    final DataSource dataSource;
    @NonNull
    final ImageSize requestedImageSize;

    @NonNull
    private final Object statusLock;
    @NonNull
    private Status status;

    /**
     * Both arguments are required, and null for either throws NullPointerException before any
     * field is set.
     */
    public ImageLoadRequest(@CheckForNull final Photo photo, @CheckForNull final ImageSize requestedImageSize)
    {
        if (photo == null || requestedImageSize == null)
        {
            throw new NullPointerException();
        }

        this.photo = photo;
        // LocalPhoto instances are marked LOCAL, and every other photo type counts as CLOUD.
        dataSource = photo instanceof LocalPhoto ? DataSource.LOCAL : DataSource.CLOUD;
        this.requestedImageSize = requestedImageSize;
        // A private lock object rather than this, so outside code synchronizing on the request
        // cannot block or wake status waiters.
        statusLock = new Object();
        status = Status.IN_PROGRESS;
    }

    /**
     * Synchronized since it's called from other threads.
     *
     * @return {@code true} if this call changed the status
     */
    public boolean cancel()
    {
        synchronized (statusLock)
        {
            final boolean result;
            if (status == Status.IN_PROGRESS)
            {
                status = Status.CANCELLED;
                // Wakes every thread in waitUntilComplete, which re-checks status and returns now
                // that it is no longer IN_PROGRESS.
                statusLock.notifyAll();
                result = true;
            }
            else
            {
                result = false;
            }
            return result;
        }
    }

    /**
     * Synchronized since it's called from other threads.
     *
     * @return {@code true} if this call changed the status
     */
    protected boolean fail()
    {
        synchronized (statusLock)
        {
            final boolean result;
            if (status == Status.IN_PROGRESS)
            {
                status = Status.FAILED;
                statusLock.notifyAll();
                result = true;
            }
            else
            {
                result = false;
            }
            return result;
        }
    }

    /**
     * Same rule as fail: only an IN_PROGRESS request becomes SUCCEEDED, so a request already
     * cancelled stays cancelled and this returns false.
     */
    protected boolean succeed()
    {
        synchronized (statusLock)
        {
            final boolean result;
            if (status == Status.IN_PROGRESS)
            {
                status = Status.SUCCEEDED;
                statusLock.notifyAll();
                result = true;
            }
            else
            {
                result = false;
            }
            return result;

        }
    }

    protected void waitUntilComplete()
    {
        synchronized (statusLock)
        {
            // The loop re-checks after every wakeup. An interrupt is logged and the wait resumes,
            // so this returns only once a terminal status is set.
            while (status == Status.IN_PROGRESS)
            {
                try
                {
                    statusLock.wait();
                }
                catch (final InterruptedException e)
                {
                    Log.dx(TAG, "InterruptedException while waiting for request to complete", e);
                }
            }
        }
    }

    public boolean isDone()
    {
        synchronized (statusLock)
        {
            return status != Status.IN_PROGRESS;
        }
    }

    public boolean isCancelled()
    {
        synchronized (statusLock)
        {
            return status == Status.CANCELLED;
        }
    }

    public boolean isSuccessful()
    {
        synchronized (statusLock)
        {
            return status == Status.SUCCEEDED;
        }
    }

    public boolean hasFailed()
    {
        synchronized (statusLock)
        {
            return status == Status.FAILED;
        }
    }

    @Override
    public String toString()
    {
        // Reports the requested size as its bounding size in pixels, for example 512 for SIZE_512.
        return String.format("%s@%s[id=%s,size=%d,status=%s]", getClass().getName(),
                Integer.toHexString(hashCode()), photo.getId().toString(), requestedImageSize.getBoundingSize(),
                status.toString());
    }

    enum Status
    {
        IN_PROGRESS,
        CANCELLED,
        FAILED,
        SUCCEEDED
    }
}
