/*
 * Throttles SICS image loads. At most LIMIT loads may be held at once, and further requests wait
 * in a FIFO queue. Each request registers this loader as observer and stores the caller's callback
 * as the image's user object, so the state-change and error handlers can find the callback.
 * onSicsImageChanged is a small state machine. NotLoaded or Downloaded to Available reports a
 * load. Available to Downloaded frees a slot, starts the next queued request and reports an
 * unload. Downloaded to NotLoaded releases the image. count, loading and queue are shared, with no
 * locking, across request, requestUnload and the observer callbacks.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

import com.amazon.gallery.foundation.utils.TimeTracker;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsError;
import com.amazon.sics.SicsIllegalStateException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class SicsImageLoader implements ISicsObserver {
    public static final String TAG = SicsImageLoader.class.getName();

    private final ISicsCache sicsCache;
    /**
     * Most slots that count may reach before new requests are queued.
     */
    private final int LIMIT;
    /**
     * Slots in use. It rises when a load commits and falls when an Available image drops to
     * Downloaded, or on an error while the image is still in loading.
     */
    private int count = 0;
    /**
     * Identifiers whose load has started but not yet reached Available; onSicsError uses it to
     * decide whether to free a slot.
     */
    private final Set<IFileIdentifier> loading;
    private final LinkedList<LoadRequest> queue = new LinkedList();

    /**
     * These two counters are only updated, never read, in this class.
     */
    private int loggerRequestCounter = 0;
    private int loggerRequestPerformed = 0;

    public SicsImageLoader(ISicsCache cache, int limit) {
        this.sicsCache = cache;
        this.LIMIT = limit;
        this.loading = new HashSet(this.LIMIT);
    }

    /**
     * With LIMIT 2 and two loads held, a third request is queued until an Available to Downloaded
     * change frees a slot. A load that fails to commit takes no slot.
     */
    public final void request(IFileIdentifier fileIdentifier, SicsImageCallback callback) {
        TimeTracker.log("Sics.requestImage");
        if(count < LIMIT) {
            if(requestLoad(fileIdentifier, callback)) {
                count++;
                loading.add(fileIdentifier);
            }
        } else {
            queue.add(new LoadRequest(fileIdentifier, callback));
        }
    }

    /**
     * The callback is attached before the transaction so observer events for this image can reach
     * it. Any exception is sent to the callback as an error, and false is returned.
     */
    private boolean requestLoad(IFileIdentifier fileIdentifier, SicsImageCallback callback) {
        boolean success = false;
        ++loggerRequestCounter;
        try {
            final ISicsImage sicsImage = this.sicsCache.get(fileIdentifier);
            sicsImage.registerObserver(this);
            sicsImage.setUserObject(callback);
            this.sicsCache.startTransaction();
            sicsImage.requestImageState(SicsImageState.Available);
            success = sicsCache.commitTransaction();
        } catch (Exception e){
            callback.onImageError("Request to load image " + fileIdentifier.getFilename() + " failed", e);
        }

        return success;
    }

    /**
     * A request still in the queue is just dropped, with no cache work. Otherwise the image is
     * asked to go to NotLoaded, but only when the cache is ready.
     */
    public final void requestUnload(IFileIdentifier fileIdentifier, SicsImageCallback callback) {
        --loggerRequestCounter;

        if(removeFromQueue(fileIdentifier)) {
            return;
        }
        try {
            if (sicsCache.isReady()) {
                final ISicsImage sicsImage = this.sicsCache.get(fileIdentifier);
                sicsImage.setUserObject(callback);
                this.sicsCache.startTransaction();
                sicsImage.requestImageState(SicsImageState.NotLoaded);
                sicsCache.commitTransaction();
            }
        } catch (Exception e) {
            callback.onImageError("Request to unload image " + fileIdentifier.getFilename() + " failed", e);
        }
    }

    @Override
    public void onSicsImageChanged(ISicsImage sicsImage) {
        SicsImageState curState = sicsImage.getImageState(SicsOperationProgress.Current);
        SicsImageState prevState = sicsImage.getImageState(SicsOperationProgress.Previous);
        // Downloaded is only a step on the way to Available here, so no callback is made.
        if (prevState == SicsImageState.NotLoaded && curState == SicsImageState.Downloaded) {
            /*
             * Intermediate step of a load request; nothing to do yet.
             */
        } else if ((prevState == SicsImageState.Downloaded || prevState == SicsImageState.NotLoaded) && curState == SicsImageState.Available) {
            /*
             * The request has completed. Get the drawable from this image.
             */
            ++loggerRequestPerformed;
            // The load has finished, so an error reported later will not free the slot a second
            // time.
            loading.remove(sicsImage.getFileIdentifier());
            callback(sicsImage).onImageLoaded(sicsImage.getDrawable());
        } else if (prevState == SicsImageState.Available && curState == SicsImageState.Downloaded) {
        /*
         * The image has been unloaded from memory; a queued request can take its slot.
         */
            --loggerRequestPerformed;

            // The slot is freed when the image leaves memory, not when it finished loading. A slot
            // therefore counts an image held as Available.
            count--;

            if(queue.isEmpty() == false) {
                LoadRequest loadRequest = queue.removeFirst();
                // Runs the oldest queued request through request, which may queue it again if no
                // slot is free.
                request(loadRequest.fileIdentifier, loadRequest.callback);
            }

            callback(sicsImage).onImageUnloaded();
            // The callback must run before the user object is cleared, because callback() reads it
            // from the image.
            sicsImage.setUserObject(null);
        } else if (prevState == SicsImageState.Downloaded && curState == SicsImageState.NotLoaded) {
        /*
         * Your unloaded request has completed, release it.
         */
            sicsImage.deregisterObserver(this);
            try {
                // After NotLoaded the image is released from the cache; release errors are only
                // logged.
                sicsImage.release();
            } catch (SicsIllegalStateException e) {
                GLogger.wx(TAG, "Attempt to release acting image", e);
            } catch (IllegalStateException e) {
                GLogger.wx(TAG, "Update your build version", e);
            }
        } else {
            GLogger.w(TAG, "Not processed SicsImage status changed prev=%s, cur=%s, pending=%s, request=%s", prevState, curState, sicsImage.getImageState(SicsOperationProgress.Pending), sicsImage.getImageState(SicsOperationProgress.Request));

        }
    }

    @Override
    public void onSicsError(ISicsImage sicsImage, SicsError sicsError) {
        // The slot is freed only when the image was still loading. An error after it reached
        // Available leaves count as it is.
        if(loading.remove(sicsImage.getFileIdentifier())) {
            count--;
        }
        callback(sicsImage).onImageError(sicsError.toString(), new Exception());
    }

    @Override
    public void onSicsReady() {
    }

    /**
     * Returns null once the user object has been cleared, for example after an unload.
     */
    private static SicsImageCallback callback(ISicsImage sicsImage) {
        return (SicsImageCallback) sicsImage.getUserObject();
    }


    public final boolean removeFromQueue(IFileIdentifier fileIdentifier) {
        Iterator<LoadRequest> itr = queue.iterator();
        while(itr.hasNext()) {
            LoadRequest request = itr.next();
            // Matches by reference, so only the same identifier instance is found, and only the
            // first match is removed.
            if(fileIdentifier == request.fileIdentifier) {
                itr.remove();
                return true;
            }
        }
        return false;
    }

    private final class LoadRequest {
        final IFileIdentifier fileIdentifier;
        final SicsImageCallback callback;

        public LoadRequest(IFileIdentifier fileIdentifier, SicsImageCallback callback) {
            this.fileIdentifier = fileIdentifier;
            this.callback = callback;
        }
    }
}
