/*
 * Loads photos that already sit on the device. loadImage checks the photo's full-size file and
 * decodes it within the bounds of the requested size. It then writes the result into the image
 * cache store and returns the cached file. All work runs on the calling thread, so every callback
 * has been told of success or failure before loadImage returns. The returned Future is a
 * ComputedFuture that is already done and holds the cached file, or null on any failure.
 */
package com.amazon.photos.provider;

import android.content.Context;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.local.LocalPhoto;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DeviceImageStore implements ImageStore
{
    /**
     * Passed to the cache store as the quality of every image it stores.
     */
    private static final int BITMAP_QUALITY = 90;

    private final ImageCacheStore cacheStore;

    public DeviceImageStore(final Context context, final ImageCacheStore cacheStore)
    {
        this.cacheStore = cacheStore;
    }

    public Future<File> loadImage(final Photo photo, final ImageSize desiredSize,
            final ImageStoreLoadedCallback... callbacks)
    {
        // Only local photos have a file to read, so any other Photo is rejected with an exception
        // rather than a callback.
        if (!(photo instanceof LocalPhoto))
        {
            throw new IllegalArgumentException();
        }

        final LocalPhoto localPhoto = (LocalPhoto) photo;
        final File photoFile = localPhoto.getFullPhoto();
        Future<File> result;
        if (photoFile.exists())
        {
            if (photoFile.isDirectory())
            {
                // We can't decode a directory.
                result = fail(photo, desiredSize, ErrorCode.BITMAP_DECODING_ERROR, callbacks);
            }
            else
            {
                try
                {
                    result = resizeSaveToCacheAndSucceed(photo, photoFile, desiredSize, callbacks);
                }
                catch (final BitmapHelper.TrackedBitmapOutOfMemory outOfMemory)
                {
                    // Handle when running low on memory
                    result = fail(photo, desiredSize, ErrorCode.OUT_OF_MEMORY, callbacks);
                }
            }
        }
        else
        {
            // A missing source file reports PHOTO_DOES_NOT_EXIST_ON_DISK, the same code used when
            // the cached copy cannot be found after storing.
            result = fail(photo, desiredSize, ErrorCode.PHOTO_DOES_NOT_EXIST_ON_DISK, callbacks);
        }

        return result;
    }

    /**
     * Reports errorCode to each callback in order, then returns a finished Future whose get yields
     * null.
     */
    private Future<File> fail(final Photo photo, final ImageSize desiredSize, final ErrorCode errorCode,
            final ImageStoreLoadedCallback... callbacks)
    {
        for (final ImageStoreLoadedCallback cb : callbacks)
        {
            cb.onImageLoadFailure(photo, desiredSize, errorCode);
        }
        return new ComputedFuture<>(null);
    }

    private Future<File> succeed(final Photo photo, final ImageSize desiredSize, final File resizedFile,
            final ImageStoreLoadedCallback... callbacks)
    {
        for (final ImageStoreLoadedCallback cb : callbacks)
        {
            cb.onImageLoaded(photo, desiredSize, resizedFile);
        }

        return new ComputedFuture<>(resizedFile);
    }

    private Future<File> resizeSaveToCacheAndSucceed(final Photo photo, final File photoFile,
            final ImageSize desiredSize, final ImageStoreLoadedCallback... callbacks)
            throws BitmapHelper.TrackedBitmapOutOfMemory
    {
        final BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
        // A null result means the file could not be decoded and is reported as
        // BITMAP_DECODING_ERROR. Running out of memory instead raises TrackedBitmapOutOfMemory,
        // which loadImage turns into OUT_OF_MEMORY.
        final BitmapHelper.TrackedBitmap bitmap = bitmapHelper.decodeWithinBounds(photoFile, desiredSize);

        final Future<File> result;
        if (bitmap == null)
        {
            result = fail(photo, desiredSize, ErrorCode.BITMAP_DECODING_ERROR, callbacks);
        }
        else
        {
            try
            {
                cacheStore.storeImage(photo, desiredSize, bitmap.getBitmap(), BITMAP_QUALITY);
                // The stored file is looked up again and its existence checked, so a store that
                // left no file on disk ends in failure rather than success.
                final File resizedFile = cacheStore.loadImage(photo, desiredSize);
                if (resizedFile.exists())
                {
                    result = succeed(photo, desiredSize, resizedFile, callbacks);
                }
                else
                {
                    result = fail(photo, desiredSize, ErrorCode.PHOTO_DOES_NOT_EXIST_ON_DISK, callbacks);
                }
            }
            finally
            {
                // Runs whether storing succeeded or threw, so the decoded bitmap is released on
                // every path once the cache store has used it.
                bitmap.recycle();
            }
        }
        return result;
    }

    /**
     * A Future over a value known at construction. It is always done and cannot be cancelled, and
     * both get methods return at once, ignoring any timeout.
     */
    private static class ComputedFuture<T> implements Future<T>
    {
        @CheckForNull
        private final T result;

        public ComputedFuture(@CheckForNull final T result)
        {
            this.result = result;
        }

        public boolean cancel(final boolean b)
        {
            return false;
        }

        public boolean isCancelled()
        {
            return false;
        }

        public boolean isDone()
        {
            return true;
        }

        public T get() throws InterruptedException, ExecutionException
        {
            return result;
        }

        public T get(final long l, final TimeUnit timeUnit) throws InterruptedException,
                ExecutionException, TimeoutException
        {
            return result;
        }
    }
}
