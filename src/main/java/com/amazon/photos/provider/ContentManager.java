package com.amazon.photos.provider;

import android.content.Context;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.jpeg.NativeTexture;
import com.amazon.photos.jpeg.NativeTextureFactory;
import com.amazon.photos.metrics.AggregatedMetricsTimer;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper.TrackedBitmap;
import com.amazon.photos.provider.BitmapHelper.TrackedBitmapOutOfMemory;
import com.amazon.photos.provider.ImageStore.ImageStoreLoadedCallback;
import com.amazon.photos.service.http.HttpPhoto;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Schedules image loads on one background thread in priority order. Each load checks the cache
 * stores first, then shares one store load per photo id.
 */
public class ContentManager {
    private static final String TAG = "ContentManager";
    private static final int POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_SECONDS = 15;

    // Decode metrics event for each image size.
    private static final Map<ImageSize, MetricsEvent> METRICS_EVENT_MAP = new HashMap<ImageSize, MetricsEvent>() {
        // HashMap is Serializable, so the anonymous subclass declares its own version id.
        private static final long serialVersionUID = 1L;

        {
            put(ImageSize.SIZE_128, MetricsEvent.DECODE_PHOTO_128);
            put(ImageSize.SIZE_256, MetricsEvent.DECODE_PHOTO_256);
            put(ImageSize.SIZE_512, MetricsEvent.DECODE_PHOTO_512);
            put(ImageSize.SIZE_1024, MetricsEvent.DECODE_PHOTO_1024);
            put(ImageSize.SIZE_2048, MetricsEvent.DECODE_PHOTO_2048);
            put(ImageSize.SIZE_4096, MetricsEvent.DECODE_PHOTO_4096);
        }

        // default if there isn't a key in the map.
        @Override
        public MetricsEvent get(Object key) {
            // Falls back to DECODE_PHOTO for any key without an entry, including null; only get()
            // has this default.
            MetricsEvent v = super.get(key);
            if (v == null) {
                v = MetricsEvent.DECODE_PHOTO;
            }

            return v;
        }
    };

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @NonNull
        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r, "ContentManager Thread#" + count.getAndIncrement());
            // Minimum priority lets the decoding thread yield to the app's other threads.
            result.setPriority(Thread.MIN_PRIORITY);
            return result;
        }
    };

    /**
     * Ordering key for the request queue, where lower integers run first.
     */
    public enum Priority {
        HIGHEST,
        NORMAL,
        LOWEST;

        @NonNull
        private static AtomicInteger currentPriority = new AtomicInteger(Integer.MAX_VALUE);

        /*
         * Converts from enum to an integer priority level.
         */
        public synchronized int toInteger() {
            switch (this) {
                case HIGHEST:
                    return 0;
                case LOWEST:
                    return Integer.MAX_VALUE;
                default: {
                    // Each NORMAL call takes a smaller value than the one before it. Among NORMAL
                    // requests the newest therefore runs first, after HIGHEST (0) and before
                    // LOWEST (Integer.MAX_VALUE). The first value is Integer.MAX_VALUE - 1, and
                    // after it drops below 0 the counter restarts there.
                    int value = currentPriority.decrementAndGet();

                    if (value < 0) {
                        currentPriority.set(Integer.MAX_VALUE);
                        value = currentPriority.decrementAndGet();
                    }

                    return value;
                }
            }
        }
    }

    /*
     * Sorts the requests based on priority
     */
    private static final Comparator<ContentManagerRequest<?>> PRIORITY_COMPARATOR = new Comparator<ContentManagerRequest<?>>() {
        @Override
        public int compare(@NonNull ContentManagerRequest<?> o1, @NonNull ContentManagerRequest<?> o2) {
            // All priorities lie in 0..Integer.MAX_VALUE, so the difference cannot overflow. Ties
            // go first to the larger size class (higher ordinal), then to photo id.
            int cmp = o1.priority - o2.priority;
            if (cmp == 0) {
                cmp = o2.requestedImageSize.ordinal() - o1.requestedImageSize.ordinal();
                if (cmp == 0) {
                    cmp = o1.photo.getId().compareTo(o2.photo.getId());
                }
            }

            return cmp;
        }
    };

    /**
     * The queue that holds the request tasks, higher priority tasks first.
     */
    @NonNull
    private final BlockingQueue<ContentManagerRequest<?>> requestQ = new PriorityBlockingQueue<>(8, PRIORITY_COMPARATOR);

    /**
     * Caches the request tasks so that they can be de-duped.
     */
    @NonNull
    protected final TaskCache cache = new TaskCache();

    /**
     * Resizer passed to the image store when loading cloud photos.
     */
    @NonNull
    protected final ImageResizer imageResizer;

    /**
     * The cache stores checked before going to the persistent store.
     */
    @NonNull
    protected final ImageCacheStore cacheStores[];

    /**
     * Executes request tasks from the request queue.
     */
    @NonNull
    private final Executor executor;

    /**
     * The image store used for photos that are neither HTTP nor local.
     */
    @NonNull
    protected final ImageStore persistentStore;

    /**
     * An image store that downloads an image from the http url inside the photo.
     */
    @Nonnull
    protected final HttpImageStore httpImageStore;

    @NonNull
    protected NativeTextureFactory textureFactory;

    public ContentManager(@NonNull Context context, @NonNull ImageStore persistentStore, HttpImageStore httpImageStore, @NonNull
                          ImageCacheStore... cacheStores) {
        // Core and max sizes are both 1, so requests run one at a time on a single thread. The raw
        // cast lets the priority queue serve as the executor's work queue. Its comparator only
        // handles ContentManagerRequest, so nothing else may be passed to execute().
        this.executor = new ThreadPoolExecutor(POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, (BlockingQueue) this.requestQ,
                                               THREAD_FACTORY);
        this.cacheStores = cacheStores;
        this.persistentStore = persistentStore;
        this.imageResizer = new ImageResizer();
        this.httpImageStore = httpImageStore;
        try {
            // Any failure reading the resource or initialising the texture factory aborts
            // construction.
            final boolean useYUV = context.getResources().getBoolean(R.bool.useYUVWhileDecoding);
            textureFactory = new NativeTextureFactory();
            textureFactory.init(useYUV);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads an image of a provided size asynchronously and returns the bitmap into the passed callback.
     *
     * @param callback  the callback to load images into.
     * @param photo     the photo to load.
     * @param priority  the priority to use.
     * @param desiredWidth  the desired width of the image to be loaded.
     * @param desiredHeight the desired height of the image to be loaded.
     * @param exactSizeOnly forbid to upsize or downsize image
     * @return the scheduled {@link ImageLoadRequest}.
     */
    @NonNull
    public ImageLoadRequest loadImageBitmap(@NonNull Photo photo, @NonNull Priority priority, int desiredWidth, int desiredHeight,
                                            ImageLoadedCallback<TrackedBitmap> callback, boolean exactSizeOnly) {
        ImageSize requestedImageSize = ImageSize.determinePhotoSize(desiredWidth, desiredHeight);
        ContentManagerRequest<TrackedBitmap> request = new BitmapContentManagerRequest(photo, requestedImageSize, priority.toInteger(),
                                                                                       callback, exactSizeOnly, true);
        // The task must be registered before it is queued, because run() ends in
        // checkPersistentStore, which fails the request with UNKNOWN_ERROR if no entry exists for
        // the photo id. Requests for the same photo id share one entry and one store load at the
        // largest requested size.
        this.cache.addTask(request);
        this.executor.execute(request);

        return request;
    }

    /**
     * Loads an image of a provided size asynchronously and returns the file into the passed callback.
     *
     * @param callback  the callback to load images into.
     * @param photo     the photo to load.
     * @param priority  the priority to use.
     * @param desiredWidth  the desired width of the image to be loaded.
     * @param desiredHeight the desired height of the image to be loaded.
     * @param exactSizeOnly forbid to upsize or downsize image
     * @return the scheduled {@link ImageLoadRequest}.
     */
    @NonNull
    public ImageLoadRequest loadImageFile(@NonNull Photo photo, @NonNull Priority priority, int desiredWidth, int desiredHeight,
                                          ImageLoadedCallback<File> callback, boolean exactSizeOnly) {
        ImageSize requestedImageSize = ImageSize.determinePhotoSize(desiredWidth, desiredHeight);
        ContentManagerRequest<File> request = new FileContentManagerRequest(photo, requestedImageSize, priority.toInteger(), callback,
                                                                            exactSizeOnly, true);
        this.cache.addTask(request);
        this.executor.execute(request);

        return request;
    }

    /**
     * Loads an image of a provided size asynchronously and returns the NativeTexture into the passed callback.
     *
     * @param callback  the callback to load images into.
     * @param photo     the photo to load.
     * @param priority  the priority to use.
     * @param desiredWidth  the desired width of the image to be loaded.
     * @param desiredHeight the desired height of the image to be loaded.
     * @param exactSizeOnly forbid to upsize or downsize image
     * @return the scheduled {@link ImageLoadRequest}.
     */
    @NonNull
    public ImageLoadRequest loadImageTexture(@NonNull Photo photo, @NonNull Priority priority, int desiredWidth, int desiredHeight,
                                             ImageLoadedCallback<NativeTexture> callback, boolean exactSizeOnly) {
        ImageSize requestedImageSize = ImageSize.determinePhotoSize(desiredWidth, desiredHeight);
        ContentManagerRequest<NativeTexture> request = new TextureContentManagerRequest(photo, requestedImageSize,
                                                                                        desiredWidth, desiredHeight,
                                                                                        priority.toInteger(), callback, exactSizeOnly);
        this.cache.addTask(request);
        this.executor.execute(request);

        return request;
    }

    /**
     * Loads an image of a provided size synchronously, blocking until the request completes.
     *
     * @param photo the photo to load.
     * @param desiredWidth the desired width of the image to be loaded.
     * @param desiredHeight the desired height of the image to be loaded.
     * @param priority  the priority to use.
     * @return the File loaded.
     */
    @CheckForNull
    public File loadImageFile(@NonNull Photo photo, int desiredWidth, int desiredHeight, @NonNull Priority priority) {
        ImageSize requestedImageSize = ImageSize.determinePhotoSize(desiredWidth, desiredHeight);
        FileContentManagerRequest request = new FileContentManagerRequest(photo, requestedImageSize, priority.toInteger(), null, true,
                                                                          true);
        this.cache.addTask(request);
        this.executor.execute(request);
        // Blocks the caller until the request completes. Every request runs on the single worker
        // thread, so calling this from that thread, for example inside a callback fired by a cache
        // hit, waits on a request queued behind itself. Only the exact size class is accepted from
        // the cache stores.
        return request.get();
    }

    /**
     * Loads an image of a provided size synchronously and returns the bitmap unwrapped,
     * blocking until the request completes.
     *
     * @param photo the photo to load.
     * @param desiredWidth the desired width of the image to be loaded.
     * @param desiredHeight the desired height of the image to be loaded.
     * @param priority  the priority to use.
     * @param useNetwork if the ImageStore should try to use the network, or just check disk.
     * @return the Bitmap loaded.
     */
    @CheckForNull
    public TrackedBitmap loadImageBitmap(@NonNull Photo photo, int desiredWidth, int desiredHeight, @NonNull Priority priority,
                                         boolean useNetwork) {
        ImageSize requestedImageSize = ImageSize.determinePhotoSize(desiredWidth, desiredHeight);
        BitmapContentManagerRequest request = new BitmapContentManagerRequest(photo, requestedImageSize, priority.toInteger(), null,
                                                                              true, useNetwork);
        this.cache.addTask(request);
        this.executor.execute(request);
        // The same blocking rule applies as for the synchronous loadImageFile. For a non-HTTP
        // photo with useNetwork false, a miss in the cache stores fails with
        // PHOTO_DOES_NOT_EXIST_ON_DISK.
        return request.get();
    }

    /**
     * Removes all pending tasks from the task cache.
     */
    public void clearAllTasks() {
        // Requests still queued find no entry when they run and fail with UNKNOWN_ERROR. Loads
        // already in progress still notify the listeners their entries hold.
        this.cache.removeAllTasks();
    }

    /**
     * Removes all entries in the caches.
     */
    public void clearCache() {
        for (ImageCacheStore cacheStore : this.cacheStores) {
            cacheStore.clear();
        }
    }

    /**
     * Cleans up all cache stores.
     */
    public void cleanUp() {
        for (ImageCacheStore cacheStore : this.cacheStores) {
            cacheStore.cleanUp();
        }
    }

    /**
     * Loads an image of a provided size.
     * If a cached copy or a size-compatible copy exists, it will be used, otherwise the
     * image is requested from the persistent store.
     */
    abstract class ContentManagerRequest<T> extends ImageLoadRequest implements ImageStoreLoadedCallback, Runnable {
        final int priority;
        @CheckForNull
        final ImageLoadedCallback<T> callback;
        @CheckForNull
        T result;
        /**
         * Size recorded by the latest delivery that did not close the request; it decides whether
         * the next such delivery is larger.
         */
        @NonNull
        AtomicReference<ImageSize> deliveredImage;
        boolean exactSizeOnly;
        private final boolean useNetwork;

        /**
         * Constructs a request for a single image to be delivered to a single callback.
         * @param photo the photo to load.
         * @param requestedImageSize the desired size of the image to be loaded.
         * @param priority the priority to use.
         * @param callback the callback to load images into.
         * @param onlyExactSize only do the task with requested size
         * @param useNetwork if the ImageStore should try to use the network, or just check disk.
         */
        public ContentManagerRequest(Photo photo, ImageSize requestedImageSize, int priority, @CheckForNull ImageLoadedCallback<T> callback,
                                     boolean onlyExactSize, boolean useNetwork) {
            super(photo, requestedImageSize);
            this.priority = priority;
            this.callback = callback;
            this.exactSizeOnly = onlyExactSize;
            this.useNetwork = useNetwork;
            this.result = null;
            this.deliveredImage = new AtomicReference<>();
        }

        /**
         * Attempts to carry out the request, will deliver cached files when available,
         * otherwise it will load the image from the appropriate image store.
         */
        @Override
        public void run() {
            ImageStore photoStore;
            // HTTP photos skip the cache stores and ignore exactSizeOnly and useNetwork; they
            // always go to httpImageStore.
            if (this.photo instanceof HttpPhoto) {
                Log.d(TAG, "Retrieving Photo from HTTP");
                HttpPhoto httpPhoto = (HttpPhoto) this.photo;
                checkPersistentStore(httpPhoto, httpImageStore);
            } else {
                // LOCAL photos get a new device image store on each run; all other photos use
                // persistentStore.
                if (this.dataSource == DataSource.LOCAL) {
                    photoStore = GlobalScope.getInstance().createDeviceImageStore();
                } else {
                    photoStore = persistentStore;
                }

                if (!this.exactSizeOnly) {
                    ImageSize[] imageSizes = ImageSize.values();

                    // Check for a larger image size.
                    for (int i = this.requestedImageSize.ordinal(); i < imageSizes.length; i++) {
                        if (checkCacheStores(imageSizes[i], cacheStores)) {
                            if (!isDone()) {
                                checkPersistentStore(this.photo, photoStore);
                            }
                            return;
                        }
                    }

                    // Check for a smaller.
                    for (int i = this.requestedImageSize.ordinal() - 1; i >= 0 && !checkCacheStores(imageSizes[i], cacheStores); i--) {
                        // Empty block here makes it more obvious that we do not do anything with the result of checkCacheStores.
                    }

                    if (isCancelled()) {
                        return;
                    }
                } else {
                    if (checkCacheStores(this.requestedImageSize, cacheStores)) {
                        return;
                    }
                }

                // With useNetwork false, a cache miss never reaches the store.
                if (useNetwork) {
                    checkPersistentStore(this.photo, photoStore);
                } else {
                    failWithError(ErrorCode.PHOTO_DOES_NOT_EXIST_ON_DISK);
                }
            }
        }

        private void checkPersistentStore(Photo photo, ImageStore store) {
            if (!cache.processTask(photo, store)) {
                // No task entry for this photo; fail the request.
                failWithError(ErrorCode.UNKNOWN_ERROR);
            }
        }

        /**
         * Points the request to check a series of cache stores.
         * @param imageSize the desired size of the image to load.
         * @param cacheStores the caches to look up.
         * @return whether or not an entry has been found.
         */
        private boolean checkCacheStores(@NonNull ImageSize imageSize, @NonNull ImageCacheStore... cacheStores) {
            for (ImageCacheStore cacheStore : cacheStores) {
                if (checkCacheStore(cacheStore, imageSize)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Points the request to look up a single cache store.
         * @param cacheStore the cache to look up.
         * @param imageSize the desired size of the image to load.
         * @return whether or not the entry has been found.
         */
        private boolean checkCacheStore(@NonNull ImageCacheStore cacheStore, @NonNull ImageSize imageSize) {
            // A cancelled request reports true without a lookup, so the scans in run() stop at the
            // first store they ask.
            if (!isCancelled()) {
                File result = cacheStore.loadImage(this.photo, imageSize);
                // loadImage returns a File even on a miss; only an existing file counts as a hit.
                if (!result.exists()) {
                    return false;
                }

                Log.d(TAG, "Loaded %s from cache store, size = %s", this.photo.getId(), imageSize);

                onImageLoaded(this.photo, imageSize, result);
            }

            return true;
        }

        /**
         * Delivers image failure errors locally.
         */
        @Override
        public void onImageLoadFailure(@NonNull Photo photo, ImageSize imageSize, ErrorCode errorCode) {
            failWithError(errorCode);
        }

        /**
         * Triggered when an image has been loaded.
         * @param photo the photo to which the image belongs
         * @param imageSize the size of the image delivered.
         */
        @Override
        public void onImageLoaded(@NonNull Photo photo, @NonNull ImageSize imageSize, File result) {
            ImageSize fullSize = ImageSize.determinePhotoSize(photo.getWidth(), photo.getHeight());
            // Delivery of the requested size class, or of the class matching the photo's own
            // dimensions, always closes the request.
            if (imageSize == this.requestedImageSize || imageSize == fullSize) {
                respondAndSucceed(result, imageSize);
            } else {
                // getAndSet records every delivery that does not close the request. Only one
                // larger than the previously recorded size reaches the callback.
                ImageSize previousDeliveredSize = deliveredImage.getAndSet(imageSize);
                if (previousDeliveredSize == null || imageSize.compareTo(previousDeliveredSize) > 0) { // this image is larger!
                    if (imageSize.compareTo(this.requestedImageSize) < 0) {
                        respondNoStatusChange(result, imageSize);
                    } else {
                        // Close the request out if the photo itself is at least as large as this size.
                        int maxDim = Math.max(photo.getWidth(), photo.getHeight());
                        // A larger size closes the request only when the photo fills it. The +2
                        // lets a longer side slightly short of the bounding size count, e.g. 510
                        // against a bounding size of 512.
                        if (maxDim + 2 >= imageSize.getBoundingSize()) {
                            respondAndSucceed(result, imageSize);
                        } else {
                            respondNoStatusChange(result, imageSize);
                        }
                    }
                }
            }
        }

        /**
         * Responds and then succeeds, and ensures that the request is removed from the TaskCache.
         */
        protected void respondAndSucceed(@NonNull File result, @NonNull ImageSize imageSize) {
            // Once the request has succeeded, later deliveries are dropped, so at most one closing
            // response is produced.
            if (!this.isSuccessful()) {
                // The result is stored before succeed() so that a caller returning from get()
                // reads it. Only a successful succeed() removes the task from the TaskCache.
                this.result = respondWithErrors(result, imageSize);
                if (succeed()) {
                    cache.removeTask(this);
                }
            }
        }

        /**
         * Responds in a manner that does not trigger a change in status.
         */
        protected void respondNoStatusChange(@NonNull File result, @NonNull ImageSize imageSize) {
            // Preview deliveries are best effort: any failure is swallowed and the request's
            // status is unchanged.
            try {
                respondNoErrors(result, imageSize);
            } catch (Throwable e) {
                // Ignore errors, don't update status.
            }
        }

        /**
         * Responds with an error, ensures that the request is removed from the TaskCache,
         * and triggers the callback with failure.
         */
        protected void failWithError(@NonNull ErrorCode errorCode) {
            // Only the first transition to failed removes the task and notifies the callback.
            if (this.fail()) {
                cache.removeTask(this);
                if (this.callback != null) {
                    this.callback.onPhotoLoadFailure(this.photo, errorCode);
                }
            }
        }

        /**
         * Specifies the response with errors, captures errors and fails if they occur.
         */
        @CheckForNull
        protected T respondWithErrors(@NonNull File result, @NonNull ImageSize imageSize) {
            try {
                T value = respondNoErrors(result, imageSize);
                // A null value counts as a decode failure; the request is failed and null is still
                // returned.
                if (value == null) {
                    failWithError(ErrorCode.BITMAP_DECODING_ERROR);
                }

                return value;
            } catch (Throwable e) {
                failWithError(ErrorCode.BITMAP_DECODING_ERROR);
            }

            return null;
        }

        /**
         * Blocks until the request completes and returns its result.
         */
        @CheckForNull
        protected T get() {
            // Callbacks still fire on their own; get() only returns the stored result, which stays
            // null on failure.
            waitUntilComplete();
            return this.result;
        }

        /**
         * Responds with no errors, errors are reported with exceptions.
         */
        @CheckForNull
        protected abstract T respondNoErrors(@NonNull File result, @NonNull ImageSize imageSize) throws Throwable;
    }

    class BitmapContentManagerRequest extends ContentManagerRequest<TrackedBitmap> {

        public BitmapContentManagerRequest(@NonNull Photo photo, ImageSize requestedImageSize, int priority,
                                    @CheckForNull ImageLoadedCallback<TrackedBitmap> callback, boolean onlyExactSize, boolean useNetwork) {
            super(photo, requestedImageSize, priority, callback, onlyExactSize, useNetwork);
        }

        /**
         * Responds with no errors, decoding the bitmap.
         */
        @Override
        protected TrackedBitmap respondNoErrors(@NonNull File result, @NonNull ImageSize imageSize) {
            BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
            TrackedBitmap bitmap = null;
            try {
                // Bounds come from the requested size class, not from imageSize, so a larger
                // cached file is decoded against what was asked for.
                bitmap = bitmapHelper.decodeWithinBounds(result, this.requestedImageSize);
            } catch (TrackedBitmapOutOfMemory oom) {
                if (this.callback != null) {
                    this.callback.onPhotoLoadFailure(this.photo, ErrorCode.BITMAP_DECODING_ERROR);
                }
            }

            if (this.callback != null && bitmap != null) {
                this.callback.onPhotoLoaded(this.photo, bitmap, bitmap.getWidth(), bitmap.getHeight());
            }
            return bitmap;
        }
    }

    class FileContentManagerRequest extends ContentManagerRequest<File> {

        public FileContentManagerRequest(@NonNull Photo photo, ImageSize requestedImageSize, int priority,
                                    @CheckForNull ImageLoadedCallback<File> callback, boolean exactSizeOnly, boolean useNetwork) {
            super(photo, requestedImageSize, priority, callback, exactSizeOnly, useNetwork);
        }

        @Override
        protected File respondNoErrors(File result, @NonNull ImageSize imageSize) {
            // The file is passed on as stored, so the reported dimensions are those bounded by the
            // delivered size class.
            int actualWidth = BitmapHelper.calculateBoundedWidth(this.photo, imageSize);
            int actualHeight = BitmapHelper.calculateBoundedHeight(this.photo, imageSize);

            if (this.callback != null) {
                this.callback.onPhotoLoaded(this.photo, result, actualWidth, actualHeight);
            }

            return result;
        }
    }

    class TextureContentManagerRequest extends ContentManagerRequest<NativeTexture> {
        private final int desiredWidth;
        private final int desiredHeight;

        public TextureContentManagerRequest(@NonNull Photo photo, ImageSize requestedImageSize,
                                            int desiredWidth, int desiredHeight, int priority,
                                            @CheckForNull ImageLoadedCallback<NativeTexture> callback, boolean onlyExactSize) {
            super(photo, requestedImageSize, priority, callback, onlyExactSize, true);
            this.desiredWidth = desiredWidth;
            this.desiredHeight = desiredHeight;
        }

        @Override
        protected NativeTexture respondWithErrors(@NonNull File photoFile, @NonNull ImageSize imageSize) {
            try {
                return respondNoErrors(photoFile, imageSize);
            }
            catch (Exception e) {
                failWithError(ErrorCode.BITMAP_DECODING_ERROR);
            }
            catch (OutOfMemoryError oom) {
                failWithError(ErrorCode.OUT_OF_MEMORY);
            }
            catch (Throwable e) {
                failWithError(ErrorCode.UNKNOWN_ERROR);
            }
            return null;
        }

        /**
         * Decodes to desiredWidth by desiredHeight rather than to a size class. Timing is recorded
         * under the event for the delivered size class, or DECODE_PHOTO if none is mapped.
         */
        @Override
        protected NativeTexture respondNoErrors(@NonNull File photoFile, @NonNull ImageSize imageSize) throws Throwable {
            NativeTexture nativeTexture = new NativeTexture();
            String name = "PhotoDecodeTimer";
            MetricsEvent metricsEvent = METRICS_EVENT_MAP.get(imageSize);
            try {
                AggregatedMetricsTimer timer = GlobalScope.getInstance().createAggregatedMetricsCollector().createTimer(TAG, metricsEvent, name);
                int eventId = timer.start();
                textureFactory.createFromJpegFile(photoFile.getAbsolutePath(), this.desiredWidth, this.desiredHeight, nativeTexture);
                timer.stop(eventId);
                if (this.callback != null) {
                    this.callback.onPhotoLoaded(this.photo, nativeTexture, nativeTexture.getWidth(), nativeTexture.getHeight());
                }
                return nativeTexture;
            } catch (Exception e) {
                Log.w(TAG, "Failed to decode image due to: " + e.toString());
                // The texture is destroyed on every failure path before rethrowing, so a failed
                // decode does not keep it.
                nativeTexture.destroy();
                throw e;
            } catch (OutOfMemoryError oom) {
                Log.w(TAG, "Failed to decode image due to: " + oom.toString());
                nativeTexture.destroy();
                throw oom;
            } catch (Throwable e) {
                Log.w(TAG, "Failed to decode image due to: " + e.toString());
                nativeTexture.destroy();
                throw e;
            }
        }
    }

    /**
     * De-duplicates store loads by photo id. Each Entry moves NOT_STARTED, then IN_PROGRESS, then
     * COMPLETED, and accepts or drops listeners only while NOT_STARTED.
     */
    class TaskCache {
        @NonNull
        ConcurrentHashMap<ObjectID, Entry> entries = new ConcurrentHashMap<>();

        /*
         * Adds a new request task to the cache or updates an existing one
         */
        public void addTask(@NonNull ContentManagerRequest<?> request) {
            // addListener refuses once an entry has started. A started entry was already removed
            // from the map under the same lock, so the next putIfAbsent installs a new entry and
            // the loop ends. Every request therefore joins an entry that has not yet gone to the
            // store.
            while (true) {
                Entry newEntry = new Entry();
                Entry entry = entries.putIfAbsent(request.photo.getId(), newEntry);
                if (entry == null) {
                    entry = newEntry;
                }

                if (entry.addListener(request)) {
                    break;
                }
            }
        }

        /*
         * Removes a request task from the cache
         */
        public void removeTask(@NonNull ContentManagerRequest<?> request) {
            Entry entry = entries.get(request.photo.getId());

            if (entry != null) {
                entry.removeListener(request);
            }
        }

        /*
         * Removes all request tasks from the cache
         */
        public void removeAllTasks() {
            entries.clear();
        }

        /*
         * Process a request task from a persistent store
         */
        public boolean processTask(Photo photo, ImageStore store) {
            Entry entry = entries.get(photo.getId());

            if (entry == null) {
                return false;
            }

            entry.processTask(photo, store);
            return true;
        }

        private class Entry implements ImageStoreLoadedCallback {
            private static final int NOT_STARTED = 0;
            private static final int IN_PROGRESS = 1;
            private static final int COMPLETED = 2;

            @CheckForNull
            ImageSize largestSize = null;
            @CheckForNull
            List<ImageStoreLoadedCallback> listeners = null;
            int status = NOT_STARTED;

            /**
             * Adds a listener to the entry.
             * @param request the request to add
             * @return whether the listener was added, i.e. the entry has not started yet.
             */
            public boolean addListener(@NonNull ContentManagerRequest<?> request) {
                synchronized (this) {
                    if (status != NOT_STARTED) {
                        return false;
                    }

                    if (listeners == null) {
                        listeners = new LinkedList<>();
                    }

                    listeners.add(request);
                    // The store is asked once, for the largest size any listener requested;
                    // removing a listener does not lower it.
                    if (largestSize == null || largestSize.compareTo(request.requestedImageSize) < 0) {
                        largestSize = request.requestedImageSize;
                    }
                    return true;
                }
            }

            /*
             * Triggered when the image has been loaded
             */
            @Override
            public void onImageLoaded(@NonNull Photo photo, ImageSize imageSize, File result) {
                List<ImageStoreLoadedCallback> listeners = null;
                // The listener list is copied under the lock and the listeners run outside it, so
                // they do not hold this entry's lock. The status stays IN_PROGRESS until all of
                // them have run.
                synchronized (this) {
                    if (status != IN_PROGRESS) {
                        // A store must report one outcome per load. A callback that arrives before
                        // processTask started the load, or after completion, throws.
                        throw new RuntimeException();
                    }

                    if (this.listeners != null) {
                        listeners = new ArrayList<>(this.listeners);
                    }

                    entries.remove(photo.getId(), this);
                }

                if (listeners != null) {
                    for (ImageStoreLoadedCallback listener : listeners) {
                        listener.onImageLoaded(photo, imageSize, result);
                    }
                }

                synchronized (this) {
                    status = COMPLETED;
                }
            }

            /*
             * Triggered when photo load fails.
             */
            @Override
            public void onImageLoadFailure(@NonNull Photo photo, ImageSize imageSize, ErrorCode errorCode) {
                synchronized (this) {
                    if (status != IN_PROGRESS) {
                        Log.w(TAG, "onImageLoadFailure: status %s photo: %s imageSize: %s errorCode: %s",
                                status, photo, imageSize, errorCode);
                        throw new RuntimeException();
                    }

                    // Unlike success, failures are delivered while the lock is held. Iterating the
                    // live list is still possible because removeListener does nothing once the
                    // entry has started.
                    if (this.listeners != null) {
                        for (ImageStoreLoadedCallback listener : this.listeners) {
                            listener.onImageLoadFailure(photo, imageSize, errorCode);
                        }
                    }

                    entries.remove(photo.getId(), this);

                    status = COMPLETED;
                }
            }

            public void removeListener(ContentManagerRequest<?> request) {
                synchronized (this) {
                    // Matches by identity and removes one occurrence. Once the load has started,
                    // the listener list no longer changes.
                    if (status != NOT_STARTED || listeners == null) {
                        return;
                    }

                    Iterator<ImageStoreLoadedCallback> i = listeners.iterator();
                    while (i.hasNext()) {
                        if (i.next() == request) {
                            i.remove();
                            return;
                        }
                    }
                }
            }

            /*
             * Process a request task from a persistent store
             */
            public void processTask(@Nonnull Photo photo, @NonNull ImageStore store) {
                synchronized (this) {
                    if (status != NOT_STARTED) {
                        return;
                    }

                    Log.d(TAG, "Loading %s from Persistent Store of Size %s", photo.getId(), this.largestSize);

                    // Dropping the entry from the map as the load starts means a later addTask for
                    // this photo creates a fresh entry. A request whose photo id then has no entry
                    // fails in checkPersistentStore with UNKNOWN_ERROR.
                    entries.remove(photo.getId(), this);

                    // Set before store.loadImage is called because a store may call back
                    // synchronously on this thread, and both callbacks throw unless the status is
                    // IN_PROGRESS. The monitor is reentrant, so such a callback can take it again.
                    status = IN_PROGRESS;

                    if (largestSize != null) {
                        if (photo.getDataSource() == DataSource.CLOUD) {
                            // Only CLOUD photos are given the shared imageResizer.
                            store.loadImage(photo, largestSize, this, imageResizer);
                        } else {
                            store.loadImage(photo, largestSize, this);
                        }
                    } else {
                        status = COMPLETED;
                        onImageLoadFailure(photo, null, ErrorCode.HTTP_ERROR);
                    }
                }
            }
        }
    }
}
