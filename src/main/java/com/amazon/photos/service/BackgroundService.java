/*
 * Runs scheduled background work delivered as intents: a cleanup of the shared image store and
 * content manager, or a thumbnail prefetch for one album. For a prefetch, onHandleIntent claims
 * the album in prefetchInProgress, so a second request for the same album is dropped while one
 * runs. prefetchThumbnails hands photos one at a time through a SynchronousQueue to a worker
 * thread, and the worker's load callbacks supply each next photo. onHandleIntent returns after the
 * first handoff while loading goes on. From then the worker owns the album cursor, closes it, and
 * removes the album's claim when it stops.
 */
package com.amazon.photos.service;

import android.app.IntentService;
import android.content.Intent;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.metadata.MetadataDBImpl;
import com.amazon.photos.model.CursorList;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.ContentManager;
import com.amazon.photos.provider.ErrorCode;
import com.amazon.photos.provider.ImageLoadedCallback;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a service called when we perform Background scheduled tasks
 * It performs clean up or pre-fetch thumbnails
 */
public class BackgroundService extends IntentService {

    private static final String TAG = "BackgroundService";

    /**
     * Intent extra holding the album ID as a string, parsed with ObjectID.parseString for a
     * PREFETCH_THUMBNAILS request.
     */
    public static final String PREFETCH_ALBUM_ID = "prefetchAlbumId";

    /**
     * ConcurrentHashMap of albums currently pre-fetching to ensure we don't begin pre-fetching for an Album multiple
     * times concurrently
     */
    @NonNull
    private final ConcurrentHashMap<ObjectID, Boolean> prefetchInProgress = new ConcurrentHashMap<>();

    /**
     * Actions supported by background service
     */
    public enum ServiceAction {

        PREFETCH_THUMBNAILS,
        CLEANUP,
        UNKNOWN_ACTION;

        @NonNull
        public static ServiceAction getEnum(@NonNull String serviceAction) {
            for (ServiceAction action : values()) {
                if (serviceAction.equalsIgnoreCase(action.name())) {
                    return action;
                }
            }

            return UNKNOWN_ACTION;
        }
    }

    public BackgroundService() {
        super("PhotosBackgroundService");
        // With redelivery on, an intent whose onHandleIntent had not returned when the process was
        // killed is delivered again after restart.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {

        final ServiceAction action = ServiceAction.getEnum(intent.getAction());
        Log.d(TAG, "Running Photos Background Service for  " + action);
        switch (action) {
            case CLEANUP:
                GlobalScope.getInstance().createSharedImageStore().cleanUpInternal();
                GlobalScope.getInstance().createContentManager().cleanUp();
                break;
            case PREFETCH_THUMBNAILS:
                final ObjectID albumId = ObjectID.parseString(intent.getStringExtra(PREFETCH_ALBUM_ID));
                // Only pre-fetch if there is not already a pre-fetch in progress for this album
                if (prefetchInProgress.putIfAbsent(albumId, true) == null) {
                    Log.v(TAG, "Pre-fetching thumbnails for: " + albumId);
                    // The claim is released by the worker thread, not here, because
                    // prefetchThumbnails returns as soon as the first photo is handed off.
                    prefetchThumbnails(albumId);
                } else {
                    Log.v(TAG, "Pre-fetch already in progress for: " + albumId);
                }
                break;
            default:
                break;
        }

    }


    /**
     * Pre-fetch the thumbnails for all photos in an album
     * @param albumId the albumID to pre-fetch
     */
    private void prefetchThumbnails(@NonNull final ObjectID albumId) {

        final MetadataDBImpl cloudDb = GlobalScope.getInstance().createCloudMetadataDB();
        final CursorList<Photo> photos = cloudDb.getAlbumPhotos(albumId);
        // Set once the worker thread starts; from then the worker closes the cursor, so the
        // finally block below must not.
        boolean workerStarted = false;
        try {
            final Iterator<Photo> photoIterator = photos.iterator();
            // A SynchronousQueue holds no elements: each put blocks until the worker takes the
            // photo, so only one photo is in flight at a time.
            final BlockingQueue<Photo> prefetchQ = new SynchronousQueue<>();
            // An album with no photos starts no worker, and its cursor is closed in the finally
            // block.
            if (photoIterator.hasNext()) {
                final Thread prefetchThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Thread prefetchThread = Thread.currentThread();
                        final ContentManager contentManager = GlobalScope.getInstance().createContentManager();
                        // Failed loads of the photo in flight; the second failure skips it.
                        final AtomicInteger failures = new AtomicInteger();
                        try {
                            // One take per load attempt; a failed photo is put back once for a retry.
                            // The loop ends when the worker is interrupted after the last photo.
                            while (!prefetchThread.isInterrupted()) {
                                final Photo photo = prefetchQ.take();
                                Log.v(TAG, "Pre-fetching thumbnail: " + photo.getId());
                                // Requests the photo at 256, 256 with the lowest priority; the
                                // callback, not this loop, puts the next photo, so the loop waits
                                // in take until a load ends.
                                contentManager.loadImageFile(photo, ContentManager.Priority.LOWEST,
                                        256, 256,
                                        new ImageLoadedCallback<File>() {
                                            @Override
                                            public void onPhotoLoaded(Photo photo, File photoFile, int width, int height) {
                                                queueNextPhoto();
                                            }

                                            @Override
                                            public void onPhotoLoadFailure(Photo photo, ErrorCode errorCode) {
                                                // A photo that fails twice is skipped, so one that never
                                                // loads cannot keep the worker retrying forever.
                                                if (failures.incrementAndGet() > 1) {
                                                    queueNextPhoto();
                                                    return;
                                                }
                                                try {
                                                    // Trace: photo A fails, failures becomes 1 and A is
                                                    // put back for the worker; a second failure makes it
                                                    // 2 and queueNextPhoto moves on.
                                                    prefetchQ.put(photo);
                                                } catch (InterruptedException exception) {
                                                    // An interrupted put interrupts the worker too, so
                                                    // it stops rather than waiting in take for a photo
                                                    // that never comes.
                                                    prefetchThread.interrupt();
                                                }
                                            }

                                            private void queueNextPhoto() {
                                                // Resetting here gives each new photo its own two
                                                // attempts.
                                                failures.set(0);
                                                try {
                                                    if (photoIterator.hasNext()) {
                                                        prefetchQ.put(photoIterator.next());
                                                    } else {
                                                        // Interrupting the worker ends its loop, either at
                                                        // the isInterrupted check or by making take throw;
                                                        // both paths remove the album's claim.
                                                        prefetchThread.interrupt();
                                                    }
                                                } catch (InterruptedException exception) {
                                                    Log.wx(TAG, "Thread interrupted while pre-fetching thumbnails", exception);
                                                }
                                            }
                                        }, true);
                            }

                            prefetchInProgress.remove(albumId);
                            Log.v(TAG, "Pre-fetching complete: " + albumId);
                        } catch (InterruptedException e) {
                            prefetchInProgress.remove(albumId);
                            Log.wx(TAG, "Thread interrupted while pre-fetching thumbnails", e);
                        } finally {
                            // The worker closes the cursor because photoIterator reads from it
                            // until the last photo.
                            photos.close();
                        }
                    }
                });
                prefetchThread.start();
                workerStarted = true;

                // Hands the first photo to the worker, blocking until it is taken; each later
                // photo is put by the load callbacks.
                prefetchQ.put(photoIterator.next());
            }
        } catch (InterruptedException e) {
            Log.wx(TAG, "Thread interrupted while pre-fetching thumbnails", e);
        } finally {
            if (photos != null && !workerStarted) {
                photos.close();
            }
        }
    }
}
