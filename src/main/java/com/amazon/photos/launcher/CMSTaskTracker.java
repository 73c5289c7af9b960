package com.amazon.photos.launcher;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.ContentManager;
import com.amazon.photos.provider.ErrorCode;
import com.amazon.photos.provider.ImageLoadedCallback;
import com.amazon.photos.provider.ImageSize;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * There can be cases when a Thumbnail or Hero image is not immediately available.
 * There are mechanism for asynchronous image loading from the server by Content Manager
 * This class track these SubTasks and do callback with the CMS Service. When all the
 * SubTasks related to a particular album are complete, this class sends and updated ContentItem
 * (Thumbnail and Hero Image) to the CMS Service, this way CMS service can display updated
 * Thumbnail and Hero Image when it becomes available.
 */
public class CMSTaskTracker {
    private static final String TAG = "CMSTaskTracker";
    private static CMSTaskTracker instance = new CMSTaskTracker();
    /**
     * One thread runs every first request and every scheduled retry, so loads for all albums
     * happen one at a time.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Pending sub-tasks per album. An entry is removed when its last sub-task succeeds, or dropped
     * whole on a failure without network or after the retries run out.
     */
    private final Map<ObjectID, Set<SubTask>> taskTracker = new ConcurrentHashMap<ObjectID, Set<SubTask>>();

    private CMSTaskTracker() { }

    public static CMSTaskTracker getInstance() {
        return instance;
    }

    public void addSubTask(final ObjectID albumId, final Photo coverPhoto, final int desiredWidth, final int desiredHeight) {
        Log.d(TAG, "Adding CMS Sub-Task AlbumId %s CoverPhoto %s Width: %d Height %d", albumId, coverPhoto, desiredWidth, desiredHeight);
        // Sub-tasks for the same album, such as its thumbnail and hero image, share one set. The
        // album is therefore sent again only after all of them finish.
        Set<SubTask> subTasks = taskTracker.get(albumId);
        if (subTasks == null) {
            subTasks = new HashSet<SubTask>();
        }
        final SubTask subTask = new SubTask(coverPhoto, desiredWidth, desiredHeight);
        // An equal sub-task collapses into the existing one, but a new request and callback are
        // still queued for each call.
        subTasks.add(subTask);
        taskTracker.put(albumId, subTasks);
        final ContentRequester requester = new ContentRequester(coverPhoto, desiredWidth, desiredHeight,
                new ContentManagerCallBack(albumId, subTask));
        executor.execute(requester);
    }

    @Override
    protected void finalize() {
        executor.shutdownNow();
    }

    class SubTask {
        private final Photo photo;
        private final ImageSize size;

        public SubTask(final Photo photo, final int desiredWidth, final int desiredHeight) {
            this.photo = photo;
            // Each side is capped at the photo's own size before the size bucket is chosen. For an
            // 800x600 photo and a 1200x1200 request, 800x600 is used.
            this.size = ImageSize.determinePhotoSize(Math.min(photo.getWidth(), desiredWidth), Math.min(photo.getHeight(), desiredHeight));
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((photo == null) ? 0 : photo.hashCode());
            result = prime * result + ((size != null) ? size.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final SubTask other = (SubTask) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (photo == null) {
                if (other.photo != null) {
                    return false;
                }
            } else if (!photo.equals(other.photo)) {
                return false;
            }
            if (size != other.size) {
                return false;
            }
            return true;
        }

        private CMSTaskTracker getOuterType() {
            return CMSTaskTracker.this;
        }
    }

    /**
     * The callback class when the SubTask is completed successfully
     * or a Failure has occurred
     */
    class ContentManagerCallBack implements ImageLoadedCallback<File> {
        private final ObjectID albumId;
        private final SubTask task;
        /**
         * Shared by every retry of this sub-task, because retrySubTask passes this same callback
         * on.
         */
        private int retries = 0;

        /** The number of failed attempts allowed to contact the server. */
        private static final int MAX_RETRIES = 5;

        /**
         * Constructor for Callback Class
         *
         * @param albumId
         * @param task
         */
        public ContentManagerCallBack(final ObjectID albumId, final SubTask task) {
            this.albumId = albumId;
            this.task = task;
        }

        /**
         * SubTask Successful Callback Api
         *
         * @param photo
         * @param photoFile
         * @param actualWidth
         * @param actualHeight
         */
        @Override
        public void onPhotoLoaded(final Photo photo, final File photoFile, final int actualWidth, final int actualHeight) {
            Log.d(TAG, "SubTask Completed Photo %s Width: %d Height: %d", photo, actualWidth, actualHeight);
            final Set<SubTask> subTaskList = taskTracker.get(albumId);
            if (subTaskList != null) {
                // If the album's entry was already dropped, nothing is removed or sent.
                subTaskList.remove(task);
                if (subTaskList.isEmpty()) {
                    // The album is re-read from the metadata database of the photo's data source
                    // and sent once its last sub-task has finished.
                    taskTracker.remove(albumId);
                    final Album album = GlobalScope.getInstance().createMetadataDB(photo.getDataSource()).getAlbum(albumId);
                    final CMSClient client = GlobalScope.getInstance().createCMSClient();
                    client.addAlbums(new Album[]{album});
                }
            }
        }

        /**
         * SubTask Error Callback Api
         *
         * @param photo
         * @param errorCode
         */
        @Override
        public void onPhotoLoadFailure(final Photo photo, final ErrorCode errorCode) {
            Log.e(TAG, "Failed to load Cover Photo from Content Manager with errorCode " + errorCode + " " + errorCode.detailMessage
                    + " Retry #: " + retries);
            // Without network the whole album entry is dropped, including other sub-tasks still
            // pending, and no update is sent for it.
            if (!GlobalScope.getInstance().createDeviceStateManager().getNetworkManager().isNetworkConnected()) {
                // No point in spinning if no network
                taskTracker.remove(albumId);
            } else {
                retrySubTask();
            }

        }

        /**
         * Method to schedule a SubTask for later retry of Exponential Back Off
         */
        private void retrySubTask() {
            if (retries < MAX_RETRIES) {
                retries += 1;
                // The delay in seconds is 2^retries times a random factor in [1, 2): 2 to under 4
                // s on the first retry, 32 to under 64 s on the fifth and last.
                long timeToSleep = (long) (Math.pow(2D, retries) * (1 + Math.random()));
                // Retries ask for a square of the bucket's bounding size, not the originally
                // requested width and height.
                final ContentRequester requester = new ContentRequester(task.photo, task.size.getBoundingSize(),
                        task.size.getBoundingSize(), this);
                executor.schedule(requester, timeToSleep, TimeUnit.SECONDS);
            } else {
                // After five failed retries the album stops being tracked, including any other
                // pending sub-tasks.
                taskTracker.remove(albumId);
            }
        }
    }

    /**
     * Runnable class for Requesting new SubTask from Content Manager
     */
    class ContentRequester implements Runnable {
        private final Photo coverPhoto;
        private final int desiredWidth;
        private final int desiredHeight;
        private final ContentManagerCallBack callback;

        /**
         * Constructor for the request.
         * @param coverPhoto
         * @param desiredWidth
         * @param desiredHeight
         * @param callback
         */
        public ContentRequester(final Photo coverPhoto, final int desiredWidth, final int desiredHeight,
                final ContentManagerCallBack callback) {
            this.coverPhoto = coverPhoto;
            this.desiredWidth = desiredWidth;
            this.desiredHeight = desiredHeight;
            this.callback = callback;
        }

        /**
         * Method to request ContentManager to get a particular image
         */
        @Override
        public void run() {
            final ContentManager cm = GlobalScope.getInstance().createContentManager();
            final File imageFile = cm.loadImageFile(coverPhoto, desiredWidth, desiredHeight, ContentManager.Priority.NORMAL);

            // A null or missing file counts as a failure and goes through the retry path.
            if (imageFile != null && imageFile.exists()) {
                callback.onPhotoLoaded(coverPhoto, imageFile, desiredWidth, desiredHeight);
            } else {
                callback.onPhotoLoadFailure(coverPhoto, ErrorCode.UNKNOWN_ERROR);
            }
        }
    }
}
