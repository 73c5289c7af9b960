package com.amazon.gallery.framework.gallery.widget.pipeline;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.amazon.gallery.foundation.utils.thread.NamedThreadPoolFactory;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageCallback;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageLoader;
import com.amazon.sics.IFileIdentifier;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * A multi stage processing chain associated with a ViewHolder. The ImageProcessPipeline consists of a number of
 * stages that take an entity (e.g. tag) and resolve it into an IFileIdentifier, which is then loaded into a
 * Drawable through SICS.
 *
 * The pipeline is executed in a background thread pool; the resulting image request is made on the thread of
 * the given handler.
 */
public final class ImageProcessPipeline<T> extends Pipeline<T, IFileIdentifier> implements SicsImageCallback {
    /**
     * The number of threads used to process the pipelines.
     */
    private static final int THREAD_COUNT = 10;

    //  Pipeline components.
    /**
     * The thread pool through which all pipeline stages are executed.
     */
    private static final ExecutorService PIPELINE_POOL =
            NamedThreadPoolFactory.newFixedThreadPoolExecutor(THREAD_COUNT, "Pipeline Worker");

    /**
     * A handler used to post the image request once the pipeline has succeeded.
     */
    private final Handler handler;
    /**
     * A loader to load the image represented by this image pipeline.
     */
    private final SicsImageLoader imageLoader;
    /**
     * The {@link Drawable} loaded at the end of the pipeline, or null if none is loaded.
     */
    private Drawable drawable = null;
    /**
     * A set of callbacks to notify of image loading events.
     */
    private Set<SicsImageCallback> callbackList = new HashSet<SicsImageCallback>(1);

    /**
     * Instantiates a new {@link ImageProcessPipeline} object.
     *
     * @param item        An target entity to retrieve an image for.
     * @param imageLoader A {@link SicsImageLoader} used to load the result of the last stage of this pipeline
     *                    into a Drawable.
     * @param handler     A handler to dispatch the image request through.
     */
    public ImageProcessPipeline(T item, SicsImageLoader imageLoader, Handler handler) {
        // Every pipeline shares one static pool of 10 worker threads. The context starts with only
        // the item set.
        super(PIPELINE_POOL, new ImageProcessPipelineContext<T>(item));
        this.imageLoader = imageLoader;
        this.handler = handler;
    }

    /**
     * Adds a callback to be notified of On Image Loaded, On Image Unloaded, or On Image Error events.
     *
     * @param callback The {@link SicsImageCallback} object to be notified when a Drawable is decoded and ready,
     *                 or when an error occurs.
     */
    public final void addCallback(SicsImageCallback callback) {
        // The set ignores duplicates, so a callback added twice is notified once.
        callbackList.add(callback);
    }

    /**
     * Removes a callback from this instance, so it will no longer receive On Image Loaded, or On Image Unloaded,
     * or On Image Error events.
     *
     * @param callback The {@link SicsImageCallback} object to remove.
     */
    public final void removeCallback(SicsImageCallback callback) {
        callbackList.remove(callback);
    }

    /**
     * Starts the pipeline. If a drawable is already loaded, the callbacks are notified of it; otherwise they are
     * notified that the image is unloaded.
     *
     * @return false if a drawable was already loaded, otherwise true.
     */
    @Override
    public final boolean start() {

        // Callbacks are notified right after start, whether or not the stages still have work to
        // do.
        super.start();

        if (drawable != null) {
            // A drawable kept from an earlier run is delivered immediately. Returning false tells
            // the caller no new load is pending.
            onImageLoaded(drawable);
            return false;
        } else {
            // Callbacks show their placeholder until the image arrives.
            onImageUnloaded();
            return true;
        }
    }

    /**
     * Cancels the pipeline. If a drawable has been loaded, its image is unloaded through the
     * {@link SicsImageLoader}; otherwise the pending request is removed from the loader's queue.
     */
    @Override
    public final void cancel() {
        // The drawable is cleared so a later start() does not hand out an image that has been
        // unloaded.
        super.cancel();

        if (drawable != null) {
            imageLoader.requestUnload(get(), this);
            drawable = null;
        } else {
            // the image has not been loaded, so the identifier needs to be
            // removed from the queue
            imageLoader.removeFromQueue(get());
        }
    }

    /**
     * Once all stages of this pipeline are complete, the resulting IFileIdentifier is used to request a load
     * of the image it represents from SICS, unless the pipeline has been cancelled.
     */
    @Override
    public final void onSuccess() {
        // The request is made on the handler's thread. isCancelled is read when the Runnable runs,
        // because cancel() may be called between post and run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled) {
                    imageLoader.request(ImageProcessPipeline.this.get(), ImageProcessPipeline.this);
                }
            }
        });
    }

    /**
     * Called via the SicsImageCallback object given to the SicsImageLoader.request call. When the SICS system
     * indicates that the Drawable has been loaded, the drawable is dispatched to any interested observers
     * via the SicsImageCallback objects conveyed via {@link #addCallback(SicsImageCallback)}.
     *
     * @param drawable A {@link Drawable} object representing the content of the image loaded from SICS.
     */
    @Override
    public final void onImageLoaded(Drawable drawable) {
        //  The ViewHolder may no longer be interested in this drawable.
        if (isCancelled) {
            // A load that completes after cancel() is released at once instead of being kept.
            imageLoader.requestUnload(get(), this);
        //  Otherwise keep the drawable and notify the callbacks.
        } else {
            // The drawable is kept so a later start() can deliver it without another request.
            this.drawable = drawable;
            for (SicsImageCallback callback : callbackList) {
                callback.onImageLoaded(drawable);
            }
        }
    }

    /**
     * Called via the SicsImageCallback object given to the SicsImageLoader.request call. When the SICS system
     * indicates that the Drawable has been unloaded, any interested observers will be notified via the
     * SicsImageCallback objects conveyed via {@link #addCallback(SicsImageCallback)}.
     */
    @Override
    public final void onImageUnloaded() {
        // The cached drawable is left in place; only cancel() clears it.
        for (SicsImageCallback callback : callbackList) {
            callback.onImageUnloaded();
        }
    }

    /**
     * Called via the SicsImageCallback object given to the SicsImageLoader.request call. When the SICS system
     * indicates that a failure has occurred, the error is reported to any interested observers.
     */
    @Override
    public final void onImageError(String identifier, Exception ex) {
        for (SicsImageCallback callback : callbackList) {
            callback.onImageError(identifier, ex);
        }
    }
}
