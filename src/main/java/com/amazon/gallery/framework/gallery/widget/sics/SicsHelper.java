/*
 * Loads one image into a drawable through a SICS cache. The image is read from a file in the app's
 * cache directory named by getFilename. startRequest either requests the existing file or starts
 * the subclass's copy task. requestImage asks the cache to make the image Available and registers
 * this object, and onSicsImageChanged keeps the drawable once that happens. If the cache is not
 * ready yet, a one-off observer retries when it becomes ready. clearImage sets clearRequested so
 * that retry is skipped, then unloads the image.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsError;
import com.amazon.sics.SicsIllegalStateException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsNotReadyException;
import com.amazon.sics.SicsOperationProgress;
import com.amazon.sics.SicsTransactionException;

import java.io.File;

public abstract class SicsHelper implements ISicsObserver {
    private static final String TAG = SicsHelper.class.getName();
    protected Context context;
    protected Drawable drawable;
    /**
     * Set by clearImage and cleared by startRequest; read by the observer that waits for the cache
     * to become ready.
     */
    protected boolean clearRequested;
    protected final ISicsCache sicsCache;

    public SicsHelper(Context context, ISicsCache sicsCache) {
        this.sicsCache = sicsCache;
        this.context = context;
    }

    /**
     * Resets clearRequested so a retry waiting from an earlier clear can run again.
     */
    public final void startRequest() {
        clearRequested = false;
        File shareImageFile = new File(context.getCacheDir(), getFilename());
        if (shareImageFile.exists()) {
            requestImage(shareImageFile.getAbsolutePath());
        } else {
            // The copy task runs on the shared AsyncTask pool and gets the Context as its
            // argument. What follows the copy is up to the subclass's task.
            getFileCopyTask(shareImageFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }
    }

    /**
     * The state request and the observer registration sit inside one transaction, so they are
     * committed together.
     */
    protected final void requestImage(final String cacheFile) {
        IFileIdentifier cacheFileIdentifier = FileIdentifiers.valueOf(cacheFile);

        try {
            ISicsImage bgImage = this.sicsCache.get(cacheFileIdentifier);
            this.sicsCache.startTransaction();
            bgImage.requestImageState(SicsImageState.Available);
            bgImage.registerObserver(SicsHelper.this);
            this.sicsCache.commitTransaction();
        } catch (SicsNotReadyException e) {
            this.sicsCache.registerObserver(new ISicsObserver() {
                @Override
                public final void onSicsReady() {
                    if (!clearRequested) {
                        requestImage(cacheFile);
                        sicsCache.deregisterObserver(this);
                    }
                }

                @Override
                public final void onSicsImageChanged(ISicsImage iSicsImage) {
                }

                @Override
                public final void onSicsError(ISicsImage iSicsImage, SicsError sicsError) {
                }
            });
        } catch (SicsTransactionException e) {
            // Transaction, state and bad-path errors are only logged. drawable stays unset and
            // there is no retry.
            GLogger.wx(TAG, "Error decoding background", e);
        } catch (SicsIllegalStateException e) {
            GLogger.wx(TAG, "Error decoding background", e);
        } catch (IllegalArgumentException e) {
            GLogger.wx(TAG, "Cache file invalid", e);
        }
    }

    /**
     * Drops the image: the drawable is let go, a retry still waiting for the cache is skipped, and
     * the cache unloads the image.
     */
    public final void clearImage() {
        clearRequested = true;
        drawable = null;
        try {
            // When the cache is not ready, nothing is unloaded. Only the flag and the drawable are
            // reset.
            if (sicsCache.isReady()) {
                ISicsImage image = sicsCache.get(
                        FileIdentifiers.valueOf(new File(context.getCacheDir(), getFilename()).getAbsolutePath()));
                image.deregisterObserver(this);
                image.requestImageState(SicsImageState.NotLoaded);
            }
        } catch (SicsNotReadyException e) {
            GLogger.wx(TAG, "Error clearing image", e);
        } catch (SicsIllegalStateException e) {
            GLogger.wx(TAG, "Error clearing image", e);
        }
    }

    public void onSicsError(ISicsImage iSicsImage, SicsError sicsError) {
    }

    /**
     * Keeps the drawable only once the current state is Available, then stops listening so later
     * changes do not overwrite it.
     */
    public void onSicsImageChanged(ISicsImage sicsImage) {
        if (sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.Available) {
            drawable = sicsImage.getDrawable();
            sicsImage.deregisterObserver(this);
        }
    }

    public void onSicsReady() {
    }

    /**
     * Must create the file at the given path. startRequest only starts the task and does not
     * request the image itself.
     */
    protected abstract AsyncTask<Context, Void, Boolean> getFileCopyTask(File shareImageFile);
    public abstract String getFilename();
}
