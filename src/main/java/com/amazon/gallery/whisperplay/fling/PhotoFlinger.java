/*
 * Sends media items to a connected device on a dedicated background thread, so network and device
 * I/O run off the caller's thread. `enqueueFling` places a request in a single slot and wakes the
 * worker. A newer request overwrites one not yet taken, so only the most recent pending item is
 * sent. The worker removes the request under the lock and sends it outside the lock. On a command
 * failure it reports a fatal error, and then it hides the loading indicator.
 * `sendPhotoSynchronous` optionally stops the slideshow, looks up the device's cached image bound,
 * fetches URLs for videos, sends, and retries once on failure.
 */
package com.amazon.gallery.whisperplay.fling;

import android.os.SystemClock;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.services.connection.client.ClientConnectionManager;
import com.amazon.whisperlink.service.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for isolating the PhotoSending function
 * so that intermittent IO lags don't upset the responsiveness of the GLThread
 * or the GL UI.
 *
 * Given a fling request, this class will build a SendPhoto request
 * with the appropriate Url and bounding box and I/O with the device.
 *
 * UI feedback is given through the FlingUIResponder callback.
 */
public class PhotoFlinger {
    private final static String TAG = PhotoFlinger.class.getName();

    /**
     * Volatile so the worker loop sees changes made from other threads without taking the lock.
     */
    private volatile boolean isRunning = true;
    private final Object PhotoFlingLock = new Object();
    private boolean isActivelySending = false;
    /**
     * A one-request slot guarded by `PhotoFlingLock`; null means nothing is waiting to be sent.
     */
    private FlingRequest queuedPhotoToFling;
    /**
     * Caches each device's maximum image size by device UUID, so the device is asked only once per
     * UUID.
     */
    private Map<String, Integer> deviceImageBoundMap = new HashMap<String, Integer>();
    private final RestClient restClient;
    private final FlingUIResponder flingUIResponder;
    private Thread flingThread;
    public PhotoFlinger(RestClient restClient, FlingUIResponder flingUIResponder) {
        this.restClient = restClient;
        this.flingUIResponder = flingUIResponder;

        flingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    FlingRequest flingRequest;
                    synchronized (PhotoFlingLock) {
                        // Waiting in a loop re-checks the slot after spurious wakeups and
                        // interrupts, so the worker only proceeds with a non-null request.
                        while (queuedPhotoToFling == null) {
                            try {
                                if (!isRunning) {
                                    return;
                                }
                                PhotoFlingLock.wait();

                                if (!isRunning) {
                                    return;
                                }
                            } catch (InterruptedException e) {
                                // Interrupted: check the queue again
                            }
                        }

                        // Taking and clearing the slot together under the lock means each enqueued
                        // request is sent at most once.
                        flingRequest = queuedPhotoToFling;
                        queuedPhotoToFling = null;
                    }

                    try {
                        // Runs outside the lock, so `enqueueFling` can replace the pending request
                        // while this slow send is in progress.
                        sendPhotoSynchronous(flingRequest);
                    } catch (ClientConnectionManager.CommandExecutionException commandExecutionException) {
                        GLogger.ex(TAG, "WP Fling is failed", commandExecutionException);
                        flingUIResponder.onFatalError();
                    }
                    // Reached after a successful send and after a caught command failure alike.
                    flingUIResponder.hideLoadingIndicator();
                }
            }
        }, "WP Fling Thread");
        flingThread.start();
    }

    public final void enqueueFling(FlingRequest flingRequest) {
        synchronized (PhotoFlingLock) {
            // Overwrites any request the worker has not yet taken, so a quick series of flings
            // sends only the latest one.
            queuedPhotoToFling = flingRequest;
            PhotoFlingLock.notifyAll();
        }
    }

    /**
     * Returns null when the operation throws `TerminalException`. The bound is used as both width
     * and height with scale-to-fit, so 1920 yields a URL for an image fitting a 1920x1920 box.
     */
    private String getUrlFromNetwork(MediaItem mediaItem, final SennaMediaType urlType, final int boundingSize) {
        String url = null;
        try {
            url = NetworkExecutor.getInstance().execute(restClient.getMediaItemURLOperation(mediaItem.getObjectId(), urlType, boundingSize, boundingSize, ScaleMode.SCALE_TO_FIT));
        } catch (TerminalException exception) {
            GLogger.ex(TAG, "Terminal Exception getting Photo url", exception);
        }
        return url;
    }

    private int getMaxBound(FlingRequest request, Device connectedDevice) {
        int maxBound;
        if (deviceImageBoundMap.containsKey(connectedDevice.getUuid())) {
            maxBound = deviceImageBoundMap.get(connectedDevice.getUuid());
        } else {
            try {
                // Only on a cache miss is the device itself queried for its bound.
                maxBound = request.clientConnectionManager.getMaxDisplayImageSize(connectedDevice.getUuid());
            } catch (Exception exception) {
                GLogger.w(TAG, "Remote client failed to give bounding size - may be api mismatch");
                // Any exception from the device falls back to 2048. The fallback is cached too, so
                // that device is not asked again.
                maxBound = 2048;
            }

            deviceImageBoundMap.put(connectedDevice.getUuid(), maxBound);
        }
        return maxBound;
    }

    public final void sendPhotoSynchronous(FlingRequest request) throws ClientConnectionManager.CommandExecutionException {
        final Device connectedDevice = request.connectedDevice;

        boolean success;
        if (request.stopSlideshow) {
            request.clientConnectionManager.stopSlideshow(connectedDevice.getUuid());
        }

        int maxBound = getMaxBound(request, connectedDevice);

        long time;

        // Only videos get URLs fetched before the first send: the video URL plus a photo-type
        // thumbnail at the same bound. For photos, `addPhoto` goes out as the caller built it.
        if (request.mediaType == SennaMediaType.VIDEO) {
            String url = getUrlFromNetwork(request.mediaItem, request.mediaType, maxBound);
            String thumbnailUrl = getUrlFromNetwork(request.mediaItem, SennaMediaType.PHOTO, maxBound);

            // The URLs are written before the null check, so a failed lookup leaves null in the
            // payload.
            request.addPhoto.photo.url = url;
            request.addPhoto.photo.thumb_url = thumbnailUrl;

            if (url == null || thumbnailUrl == null) {
                GLogger.e(TAG, "Failed to get video url, cancelling send");
                flingUIResponder.postMessage(String.format("WhisperPlay: Failed to send Photo %s", request.mediaItem.getName()));
                return;
            }
        }
        time = SystemClock.uptimeMillis();

        success = request.clientConnectionManager.sendPhoto(connectedDevice.getUuid(), request.addPhoto);

        // A failed first send is retried once with a URL fetched at a fixed 2048 bound rather than
        // the device bound. For a video, the thumbnail URL from earlier is kept.
        if (!success) {
            String url = getUrlFromNetwork(request.mediaItem, request.mediaType, 2048);
            request.addPhoto.photo.url = url;

            if (url == null) {
                GLogger.e(TAG, "Failed to get photo url, cancelling send");
                flingUIResponder.postMessage(String.format("WhisperPlay: Failed to send Photo %s", request.mediaItem.getName()));
                return;
            }
            time = SystemClock.uptimeMillis();
            // The retry's result is not checked; `refreshDisplay` follows either way.
            request.clientConnectionManager.sendPhoto(connectedDevice.getUuid(), request.addPhoto);
        }
        flingUIResponder.refreshDisplay();
    }

    /**
     * WhisperPlay specific call back
     */
    public interface FlingUIResponder {
        void refreshDisplay();
        void onFatalError();
        void hideLoadingIndicator();
        void postMessage(String message);
    }
}
