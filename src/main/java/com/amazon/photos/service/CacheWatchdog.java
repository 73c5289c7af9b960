/*
 * A long-lived service that, at each five-minute poll while the network is connected, downloads
 * missing thumbnails for all photos in the cloud metadata database. onStartCommand starts the poll
 * thread, or signals it if already running. Each poll calls cacheAllThumbnails, which runs
 * fetchPhotos once for 256 images and once for 2048 images. fetchPhotos checks the local disk
 * store for each photo and downloads missing ones through the network executor one at a time,
 * waiting on a latch the result handler releases. It also paces the loop to at least 20 ms per
 * photo.
 */
package com.amazon.photos.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.amazon.gallery.framework.network.http.PollThread;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.device.managers.NetworkConnectivity;
import com.amazon.photos.metadata.MetadataDBImpl;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.CloudDriveImageStore;
import com.amazon.photos.provider.ImageSize;
import com.amazon.photos.provider.InternalDiskImageStore;
import com.amazon.photos.service.http.SennaClient;
import com.amazon.photos.service.http.TerminalException;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Service that runs continuously and caches/prefetches thumbnails at intervals.
 */
public class CacheWatchdog extends Service
{
    private static final String TAG = "CacheWatchdog";

    /**
     * The period between successive polls.
     */
    private static final long POLL_INTERVAL = 5;
    /**
     * The unit of time for {@link #POLL_INTERVAL}.
     */
    private static final TimeUnit POLL_INTERVAL_UNIT = TimeUnit.MINUTES;

    /**
     * Lower bound on one loop pass in fetchPhotos; a pass that ends sooner sleeps for the rest.
     */
    private static final int MIN_TIME_PER_IMAGE_MILLIS = 20;
    /**
     * A limit of 0 makes fetchPhotos walk the whole list.
     */
    private static final int NO_LIMIT = 0;
    /**
     * Cap on photos examined in the 2048 pass, counting those already cached, not only downloads.
     */
    private static final int FETCH_2048_LIMIT = 1000;

    /**
     * Poll Thread.
     */
    @NonNull
    private final PollThread pollThread = new PollThread("CacheWatchdog.PollThread", new Runnable() {
        @Override
        public void run() {
            // Skips the pass while offline; the thread tries again at the next interval.
            if (CacheWatchdog.this.networkManager.isNetworkConnected()) {
                cacheAllThumbnails();
            }
        }
    }, POLL_INTERVAL, POLL_INTERVAL_UNIT, PollThread.PollType.BACKGROUND);

    /**
     * Senna client.
     */
    @NonNull
    protected final SennaClient sennaClient = GlobalScope.getInstance().createSennaClient();

    /**
     * Metadata database.
     */
    @NonNull
    protected final MetadataDBImpl cloudMetadataDb = GlobalScope.getInstance().createCloudMetadataDB();

    /**
     * Network executor.
     */
    @NonNull
    protected final NetworkExecutor networkExecutor = NetworkExecutor.getInstance();

    /**
     * Network manager.
     */
    @NonNull
    protected final NetworkConnectivity networkManager = GlobalScope.getInstance().createDeviceStateManager()
            .getNetworkManager();

    /**
     * Image store to check for presence of thumbnails.
     */
    @NonNull
    protected final InternalDiskImageStore cacheStore = GlobalScope.getInstance().createInternalDiskImageStore();

    /**
     * Cloud image store for operations.
     */
    @NonNull
    protected final CloudDriveImageStore cloudStore = GlobalScope.getInstance().createCloudDriveImageStore();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        Log.v(TAG, "CacheWatchdog#onStartCommand(Intent, int, int) invoked");
        super.onStartCommand(intent, flags, startId);

        // A Thread can be started only once, so a later start command signals the running poll
        // thread instead.
        if (!pollThread.isAlive()) {
            Log.i(TAG, "Starting PollThred");
            pollThread.start();
        } else {
            Log.i(TAG, "PollThred already running. Signalling.");
            pollThread.signal();
        }

        // START_STICKY asks the system to recreate the service after it is killed, so polling
        // resumes.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    /**
     * Caches the thumbnails for the photo collection.
     */
    protected void cacheAllThumbnails()
    {
        final List<Photo> photos = cloudMetadataDb.getAllPhotos();
        // Background prefetch must be allowed by network policy; fetchPhotos checks again before
        // each download, since the policy can change during a long pass.
        if (networkManager.isNetworkAccessAllowed(NetworkConnectivity.NetworkOperationType.PREFETCH_BACKGROUND)) {
            //fetch 256
            fetchPhotos(photos, ImageSize.SIZE_256, NO_LIMIT);
            //fetch 2048
            fetchPhotos(photos, ImageSize.SIZE_2048, FETCH_2048_LIMIT);
        }
    }

    private void fetchPhotos(final List<Photo> photos, ImageSize imageSize, int limit) {
        try {
            int currentCount = 0;
            for (Photo photo : photos) {
                final long startTimeMilis = System.currentTimeMillis();

                // A photo already stored at this size needs no network call, but it still counts
                // toward the limit and is paced.
                final boolean doesThumbnailExist = cacheStore.exists(photo, imageSize);

                if (!doesThumbnailExist) {
                    // if background network access is not allowed, return
                    if (!networkManager.isNetworkAccessAllowed(NetworkConnectivity.NetworkOperationType.PREFETCH_BACKGROUND)) {
                        return;
                    }

                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    downloadThumbnail(photo, countDownLatch, imageSize);

                    try {
                        // Waits until the handler's onSuccess or onFailure counts down, so
                        // downloads run one after another; an interrupt is logged and the loop
                        // moves on to the next photo.
                        countDownLatch.await();
                    } catch (final InterruptedException e) {
                        Log.ix(TAG, "InterruptedException while waiting for cacheAllThumbnails", e);
                    }
                }
                currentCount = currentCount + 1;
                // With limit 1000, the break comes right after the 1000th photo, before its pacing
                // sleep; with NO_LIMIT the loop runs to the end of the list.
                if (limit != NO_LIMIT && currentCount >= limit) {
                    break;
                }

                // Example: a pass taking 5 ms gives 20 - 5 = 15 ms of sleep; a pass taking 25 ms
                // gives -5 and no sleep.
                final long deltaMiliseconds =
                        MIN_TIME_PER_IMAGE_MILLIS - (System.currentTimeMillis() - startTimeMilis);

                // check if we want to sleep
                if (deltaMiliseconds > 0) {
                    SystemClock.sleep(deltaMiliseconds);
                }
            }
        } catch (final NoSuchElementException exception) {
            Log.wx(TAG, "NoSuchElementException while caching thumbnails", exception);
        } catch (final IndexOutOfBoundsException exception) {
            Log.wx(TAG, "IndexOutOfBoundsException while caching thumbnails", exception);
        }
    }

    /**
     * Downloads the image URI into its local file system.
     * @param photo Photo of which the thumbnail is to be downloaded.
     * @param countDownLatch CountDownLatch on which to wait.
     */
    protected void downloadThumbnail(final Photo photo, @NonNull final CountDownLatch countDownLatch, final ImageSize imageSize)
    {
        // When offline, the latch is released at once so the caller does not wait. The request is
        // still handed to the executor, and a later countDown on a latch already at zero has no
        // effect.
        if (!networkManager.isNetworkConnected()) {
            countDownLatch.countDown();
        }

        networkExecutor.executeBackground(cloudStore.getImageOperation(photo, imageSize),
                new NetworkExecutor.ResultHandler<File>() {
            @Override
            public void onSuccess(final File resultPage)
            {
                Log.v(TAG, "Pre-fetched thumbnail: %s", photo.getId());
                countDownLatch.countDown();
            }

            @Override
            public void onFailure(final TerminalException exception)
            {
                Log.v(TAG, "Pre-fetch failed for thumbnail: %s, message: %s", photo.getId(), exception.getMessage());
                countDownLatch.countDown();
            }
        });
    }
}
