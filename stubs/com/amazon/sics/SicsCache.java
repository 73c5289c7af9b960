// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The cache that {@link SicsCaches} makes. Image files are opened (NotLoaded to Downloaded) and
 * decoded to fit the configured size (Downloaded to Available) on a worker thread, in order of
 * priority; steps down drop the decoded image. State changes and callbacks happen on the main
 * thread.
 */
final class SicsCache implements ISicsCache {
    private static final String TAG = "SICS";

    private final SicsConfigs.Config mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mWorker;
    private final Map<IFileIdentifier, SicsImage> mImages = new HashMap<IFileIdentifier, SicsImage>();
    private final Set<ISicsObserver> mObservers = new CopyOnWriteArraySet<ISicsObserver>();
    /** Images with requests in the open transaction. */
    private final Set<SicsImage> mTransaction = new LinkedHashSet<SicsImage>();
    private String mTransactionName;
    private boolean mReady;
    private boolean mShutdown;
    private long mStepCount;

    SicsCache(final SicsConfigs.Config config) {
        mConfig = config;
        mWorker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
                runnable -> {
                    final Thread thread = new Thread(runnable, TAG + "-" + config.mName);
                    thread.setDaemon(true);
                    return thread;
                });
        mHandler.post(() -> {
            mReady = true;
            for (final ISicsObserver observer : mObservers) {
                observer.onSicsReady();
            }
        });
    }

    @Override
    public ISicsConfig getConfig() {
        return mConfig;
    }

    @Override
    public boolean isReady() {
        return mReady && !mShutdown;
    }

    @Override
    public ISicsImage get(final IFileIdentifier fileId) throws SicsNotReadyException {
        if (fileId == null) {
            throw new IllegalArgumentException("no file identifier");
        }
        checkReady();
        SicsImage image = mImages.get(fileId);
        if (image == null) {
            image = new SicsImage(this, fileId);
            mImages.put(fileId, image);
        }
        return image;
    }

    @Override
    public void startTransaction() throws SicsTransactionException {
        startTransaction("transaction");
    }

    /** A transaction started while one is open joins it. */
    @Override
    public void startTransaction(final String name) throws SicsTransactionException {
        if (mShutdown) {
            throw new SicsTransactionException(name + ": cache " + mConfig.mName + " is shut down");
        }
        if (mTransactionName == null) {
            mTransactionName = name;
        }
    }

    @Override
    public boolean commitTransaction() throws SicsTransactionException {
        if (mTransactionName == null) {
            throw new SicsTransactionException("no transaction to commit in cache " + mConfig.mName);
        }
        log("commit %s: %d images", mTransactionName, mTransaction.size());
        mTransactionName = null;
        final List<SicsImage> images = new ArrayList<SicsImage>(mTransaction);
        mTransaction.clear();
        for (final SicsImage image : images) {
            schedule(image);
        }
        return !images.isEmpty();
    }

    @Override
    public void evictAllAvailableAndTrim(final SicsImageState state) throws SicsNotReadyException {
        checkReady();
        for (final SicsImage image : new ArrayList<SicsImage>(mImages.values())) {
            if (image.mRequest == SicsImageState.Available || image.mCurrent == SicsImageState.Available
                    || image.mPending == SicsImageState.Available) {
                image.mRequest = state;
                schedule(image);
            }
        }
        trim();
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
    public void trimMemory() throws SicsNotReadyException {
        checkReady();
        trim();
    }

    @Override
    public void shutdown() throws SicsNotReadyException {
        checkReady();
        mShutdown = true;
        mWorker.shutdownNow();
        mHandler.removeCallbacksAndMessages(null);
        for (final SicsImage image : mImages.values()) {
            image.mValid = false;
            image.mDrawable = null;
        }
        mImages.clear();
        mTransaction.clear();
        mObservers.clear();
    }

    /** Called by an image on each request. */
    void requested(final SicsImage image) {
        if (mTransactionName != null) {
            mTransaction.add(image);
        } else {
            schedule(image);
        }
    }

    void forget(final SicsImage image) {
        image.mValid = false;
        mImages.remove(image.getFileIdentifier());
        mTransaction.remove(image);
    }

    private void trim() {
        for (final Iterator<SicsImage> i = mImages.values().iterator(); i.hasNext();) {
            final SicsImage image = i.next();
            if (image.mCurrent == SicsImageState.NotLoaded && image.mRequest == SicsImageState.NotLoaded
                    && image.mPending == null && image.mObservers.isEmpty() && image.mUserObject == null
                    && !mTransaction.contains(image)) {
                image.mValid = false;
                i.remove();
            }
        }
    }

    private void checkReady() throws SicsNotReadyException {
        if (!isReady()) {
            throw new SicsNotReadyException("cache " + mConfig.mName + " is not ready");
        }
    }

    /** Starts the image's next step towards its requested state, unless a step is under way. */
    private void schedule(final SicsImage image) {
        if (mShutdown || !image.mValid || image.mPending != null || image.mRequest == image.mCurrent) {
            return;
        }
        final boolean up = image.mRequest.compareTo(image.mCurrent) > 0;
        final SicsImageState next = SicsImageState.values()[image.mCurrent.ordinal() + (up ? 1 : -1)];
        if (next == SicsImageState.Available && countDecoded() >= mConfig.mACacheSize) {
            report(image, new SicsError(SicsError.ErrorType.CacheOverflowError,
                    mConfig.mACacheSize + " images decoded already"));
            return;
        }
        image.mPending = next;
        image.mPriority = image.mRequestPriority;
        if (up) {
            mWorker.execute(new Step(image, next, mStepCount++));
        } else {
            mHandler.post(() -> finish(image, next, null));
        }
    }

    /** Images that are or are becoming Available and are meant to stay so. */
    private int countDecoded() {
        int count = 0;
        for (final SicsImage image : mImages.values()) {
            if (image.mRequest == SicsImageState.Available && (image.mCurrent == SicsImageState.Available
                    || image.mPending == SicsImageState.Available)) {
                count++;
            }
        }
        return count;
    }

    /** Ends a step on the main thread: result is a SicsError, the decoded Bitmap or null. */
    private void finish(final SicsImage image, final SicsImageState to, final Object result) {
        if (mShutdown || !image.mValid) {
            return;
        }
        image.mPending = null;
        if (result instanceof SicsError) {
            notifyError(image, (SicsError) result);
            return;
        }
        image.mPrevious = image.mCurrent;
        image.mCurrent = to;
        image.mDrawable = result instanceof Bitmap
                ? new BitmapDrawable(mConfig.mContext.getResources(), (Bitmap) result) : null;
        log("%s: %s -> %s", image.getFileIdentifier(), image.mPrevious, image.mCurrent);
        for (final ISicsObserver observer : image.mObservers) {
            observer.onSicsImageChanged(image);
        }
        for (final ISicsObserver observer : mObservers) {
            observer.onSicsImageChanged(image);
        }
        schedule(image);
    }

    private void report(final SicsImage image, final SicsError error) {
        mHandler.post(() -> {
            if (!mShutdown) {
                notifyError(image, error);
            }
        });
    }

    private void notifyError(final SicsImage image, final SicsError error) {
        log("%s: %s", image.getFileIdentifier(), error);
        for (final ISicsObserver observer : image.mObservers) {
            observer.onSicsError(image, error);
        }
        for (final ISicsObserver observer : mObservers) {
            observer.onSicsError(image, error);
        }
    }

    private void log(final String format, final Object... args) {
        if (mConfig.mLogLevel == SicsLogLevel.Info) {
            Log.i(TAG, mConfig.mName + ": " + String.format(format, args));
        }
    }

    /** Decodes the file to fit the configured size, keeping its aspect ratio; never enlarges. */
    private Bitmap decode(final String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        final int width = options.outWidth;
        final int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        final float scale = Math.min(1f,
                Math.min((float) mConfig.mMaxWidth / width, (float) mConfig.mMaxHeight / height));
        final int targetWidth = Math.max(1, Math.round(width * scale));
        final int targetHeight = Math.max(1, Math.round(height * scale));
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (width / (options.inSampleSize * 2) >= targetWidth
                && height / (options.inSampleSize * 2) >= targetHeight) {
            options.inSampleSize *= 2;
        }
        final Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null || (sampled.getWidth() == targetWidth && sampled.getHeight() == targetHeight)) {
            return sampled;
        }
        final Bitmap scaled = Bitmap.createScaledBitmap(sampled, targetWidth, targetHeight, true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    /** A step up, run on the worker thread; higher priorities first, then in order of request. */
    private final class Step implements Runnable, Comparable<Step> {
        private final SicsImage mImage;
        private final SicsImageState mTo;
        private final long mPriority;
        private final long mOrder;

        Step(final SicsImage image, final SicsImageState to, final long order) {
            mImage = image;
            mTo = to;
            mPriority = image.mPriority;
            mOrder = order;
        }

        @Override
        public int compareTo(final Step other) {
            final int byPriority = Long.compare(other.mPriority, mPriority);
            return byPriority != 0 ? byPriority : Long.compare(mOrder, other.mOrder);
        }

        @Override
        public void run() {
            final String path = mImage.getFileIdentifier().getFilename();
            Object result = null;
            if (mTo == SicsImageState.Downloaded) {
                try {
                    new FileInputStream(path).close();
                } catch (final IOException e) {
                    result = new SicsError(SicsError.ErrorType.OpenFileError, e.getMessage());
                }
            } else {
                final Bitmap bitmap = decode(path);
                result = bitmap != null ? bitmap : new SicsError(SicsError.ErrorType.DecodeError, path);
            }
            final Object stepResult = result;
            mHandler.post(() -> finish(mImage, mTo, stepResult));
        }
    }
}
