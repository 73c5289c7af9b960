package com.amazon.photos.operations;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.local.ExternalMediaChangeReceiver;
import com.amazon.photos.local.MediaStoreHelper;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.ContentManager;
import com.amazon.photos.provider.ImageSize;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.service.http.TerminalException;
import com.amazon.photos.utils.IOUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * Menu operation that saves cloud photos, or a whole cloud album, into a folder named after the
 * album under the device's public Pictures folder. The work runs on the download worker pool, not
 * the caller's thread.
 */
public class DownloadOperation extends AbstractOperation {

    private static final String TAG = "DownloadOperation";

    /**
     * Number of extra rounds for photos that failed in the first pass.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Minimum gap in milliseconds between MediaStore broadcasts that are not forced.
     */
    private static final long TIME_BETWEEN_REFRESH = 5000;

    /**
     * Base delay for the retry rounds. Round n waits 1000 * n * n ms: 1 s, then 4 s, then 9 s.
     */
    private final long DELAY_BETWEEN_RETRIES = 1000;

    // This is the sort order of the Menu item
    @Override
    public int getSortOrder() {
        return 1;
    }

    /**
     * Public Constructor
     */
    public DownloadOperation(@NonNull Context context) {
        super(context);
    }

    /**
     * Determines if the operation is available for a given item.
     *
     * @param metadata the item to offer the operation for
     * @return whether or not the menu item should be show for this operation
     */
    @Override
    @NonNull
    public MenuItemState menuItemStateFor(@NonNull final Metadata metadata) {
        // Only cloud items can be downloaded, so local items get no menu entry.
        return metadata.getDataSource() == DataSource.CLOUD ? MenuItemState.SHOW : MenuItemState.HIDE;
    }

    /**
     * Called to set the Menu label for an operation.  Should respect metadata type and data source.
     *
     * @return - String value for the Menu label
     */
    @Override
    public String getMenuItemLabel(Metadata metadata) {
        // In album cover view the selection is an album, so the label reads as an album download.
        return getStateManager().getCurrentState().getViewMode() == ViewMode.ALBUM_COVER_VIEW ?
                context.getString(R.string.adrive_photosclient_fire_download_album_operation) : context.getString(R.string
                .adrive_photosclient_fire_download_photo_operation);
    }

    /**
     * Helper function to check if operation needs network access
     *
     * @return true if requires network access
     */
    @Override
    public boolean requiresNetworkAccess() {
        return true;
    }

    /**
     * Starts a background download of the given album, or of the single given photo into the current album's folder.
     *
     * @param activity   - calling activity
     * @param parentAlbumId - album ID of currently selected metadata
     * @param metadata - metadata impacted
     */
    @Override
    protected void executeOperation(@NonNull final Activity activity, @NonNull final ObjectID parentAlbumId, @NonNull final Metadata metadata) {
        // The toast shows as soon as the work is queued, not when the download completes.
        GlobalScope.getInstance().createToastMaster().showToast(R.string.adrive_photosclient_fire_saving_to_device_toast);
        if (metadata instanceof Album) {
            Log.v(TAG, "Syncing album " + metadata.getName() + " before initializing download");
            // The constructor queues the task itself. An album with an empty photo set makes the
            // task fetch the album's contents first.
            new DownloadSharedFilesTask((Album) metadata);
            if(isEditMode) {
                stateManager.navigateBackward();
                isEditMode = false;
            }
        }
        else {
            final Album currentAlbum = stateManager.getCurrentAlbum();
            // A single photo is saved under the current album's folder, so that album must exist.
            if (currentAlbum == null) {
                throw new IllegalStateException();
            }

            final ArrayList<Metadata> md = new ArrayList<>();
            md.add(metadata);
            new DownloadSharedFilesTask(md, currentAlbum.getDisplayName());
            if(isEditMode) {
                stateManager.navigateBackward();
                isEditMode = false;
            }
        }
    }

    @Override
    protected void executeOperation(@NonNull Activity activity, @NonNull ObjectID parentAlbumId, @NonNull Collection<? extends Metadata>
            metadata) {
        GlobalScope.getInstance().createToastMaster().showToast(R.string.adrive_photosclient_fire_saving_to_device_toast);
        Album currentAlbum = stateManager.getCurrentAlbum();
        // With no current album the name is empty, and "Pictures/" resolves to Pictures itself, so
        // the photos land directly in the Pictures folder.
        final List<Metadata> photos = new ArrayList<>();
        for (Metadata m : metadata) {
            if (m instanceof Album) {
                // Each selected album gets its own task and folder.
                new DownloadSharedFilesTask((Album) m);
            } else {
                photos.add(m);
            }
        }
        if (!photos.isEmpty()) {
            new DownloadSharedFilesTask(photos, (currentAlbum == null? "" : currentAlbum.getDisplayName()));
        }
        if(isEditMode) {
            stateManager.navigateBackward();
            isEditMode = false;
        }
    }

    /**
     * One queued download. A null metadataSet means listing the album failed, and then nothing is
     * written.
     */
    class DownloadSharedFilesTask {

        @CheckForNull
        Collection<Photo> metadataSet = new ArrayList<>();
        final File rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final String albumName;
        final Future<?> backgroundDownloadFuture;
        /**
         * Runs on a worker thread. It reads album, albumName and metadataSet, so the constructors
         * assign them before queuing this.
         */
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // If none are selected download entire album
                if (metadataSet != null && metadataSet.isEmpty() && album != null) {
                    try {
                        // The latch holds this thread until after() runs, so every page has been
                        // added before the loop below reads metadataSet.
                        final CountDownLatch sync = new CountDownLatch(1);
                        NetworkExecutor.getInstance().executeBackground(GlobalScope.getInstance().createSennaClient().getPhotos(album.getId()),
                                new NetworkExecutor.PagedResultHandler<Photo>() {
                            @Override
                            public void before() {
                            }

                            @Override
                            public void after() {
                                sync.countDown();
                            }

                            @Override
                            public void onSuccess(final List<Photo> resultPage) {
                                // After a failure has set metadataSet to null, later pages are
                                // ignored.
                                if (metadataSet != null) {
                                    metadataSet.addAll(resultPage);
                                }
                            }

                            @Override
                            public void onFailure(final TerminalException e) {
                                Log.ex(TAG, "An error occured fetch album contents", e);
                                // Nulling the set makes the check below skip the whole download.
                                metadataSet = null;
                            }
                        });
                        sync.await();
                    } catch (TerminalException e) {
                        Log.ex(TAG, e.getMessage(), e);
                        // A failure to start the listing, or an interrupt while waiting, ends the
                        // task with nothing saved.
                        return;
                    } catch (InterruptedException e) {
                        Log.ex(TAG, e.getMessage(), e);
                        return;
                    }
                }
                if (metadataSet != null) {
                    // A failure here is only logged. Creating the album folder below then fails as
                    // well and stops the download.
                    File file = new File(rootDir.getPath());
                    if (!file.exists()) {
                        if (!file.mkdir()) {
                            Log.v(TAG, "Couldn't create folder " + file.getPath());
                        }
                    }
                    //create a folder with album name
                    file = new File(rootDir.getPath() + "/" + albumName);
                    // Display names are free text. A name such as ".." resolves to the parent of
                    // Pictures and is rejected here.
                    if (!isWithinFolder(rootDir, file)) {
                        Log.w(TAG, "Album folder is outside of the pictures folder %s", albumName);
                    } else if (!file.exists() && !file.mkdir()) {
                        Log.v(TAG, "Couldn't create folder " + file.getPath());
                    } else {
                        Log.v(TAG, "Begin Download of " + metadataSet.size() + " for album " + albumName);
                        boolean posted = false;
                        final List<Photo> failedItems = new ArrayList<>();
                        // The clock starts now, so a broadcast that is not forced is allowed only
                        // 5 s after the download begins.
                        long prevTimeMillis = System.currentTimeMillis();
                        for (final Photo metadata : metadataSet) {
                            if (metadata instanceof Photo) {
                                // Only the first download forces a MediaStore broadcast update
                                prevTimeMillis = download(metadata, rootDir, albumName, failedItems, prevTimeMillis, posted);
                                // This is set after the first attempt whether or not it succeeded,
                                // so only that attempt forces a broadcast.
                                posted = true;
                            }
                        }

                        // Refreshes once before any retry delay, so the photos saved so far become
                        // visible.
                        ExternalMediaChangeReceiver.refreshDeviceState();

                        // Retry entire failed set of images up to MAX_RETRIES to attempt to download
                        // with a growing delay between retries until successful
                        for (int retriesUsed = 1; !failedItems.isEmpty() && retriesUsed <= MAX_RETRIES; retriesUsed++) {
                            SystemClock.sleep(DELAY_BETWEEN_RETRIES * retriesUsed * retriesUsed);
                            // Work on a copy because download() adds new failures to failedItems.
                            // Iterating failedItems directly while it grows would throw
                            // ConcurrentModificationException.
                            final List<Photo> currentList = new ArrayList<>(failedItems);
                            failedItems.clear();
                            for (final Photo photo : currentList) {
                                // Retries never force a broadcast. They rely on the 5 s window.
                                prevTimeMillis = download(photo, rootDir, albumName, failedItems, prevTimeMillis, false);
                            }
                        }

                        // A final refresh picks up the photos saved during the retries.
                        ExternalMediaChangeReceiver.refreshDeviceState();

                        Log.v(TAG, "Completed Download of " + metadataSet.size() + " for album " + albumName);
                    }
                }
            }
        };
        @CheckForNull
        final Album album;

        public DownloadSharedFilesTask(@NonNull final Album album) {
            this.album = album;
            this.albumName = album.getDisplayName();
            backgroundDownloadFuture = GlobalScope.getInstance().createDownloadOperationWorkerPool().addToQueue(runnable);
        }

        DownloadSharedFilesTask(@NonNull final Collection<? extends Metadata> metadataSet, final String albumName) {
            for (Metadata m : metadataSet) {
                this.metadataSet.add((Photo) m);
            }
            this.album = null;
            this.albumName = albumName;
            backgroundDownloadFuture = GlobalScope.getInstance().createDownloadOperationWorkerPool().addToQueue(runnable);
        }
    }

    /**
     * Download a given photo
     */
    private long download(final Photo metadata, final File rootDir, final String albumName, final List<Photo> failedItems,
                          long prevTimeMillis, final boolean posted) {
        // Saves one photo into the album folder and returns the time of the last allowed
        // broadcast. A photo whose file already exists, or whose path is rejected, is neither
        // saved nor added to failedItems.
        final ContentManager cm = GlobalScope.getInstance().createContentManager();
        // Get the image
        String photoName = metadata.getName();
        if (photoName == null || photoName.equals("")) {
            // A nameless photo is named after its ID with the hyphens removed, so an ID printed as
            // a1-b2 becomes a1b2.jpg.
            photoName = metadata.getId().toString().replaceAll("-", "").trim() + ".jpg";
        }
        final File albumDir = new File(rootDir.getPath() + "/" + albumName);
        final File outFile = new File(albumDir, photoName);

        // Both the album name and the photo name may contain separators or "..". Each level must
        // stay inside its parent.
        if (!isWithinFolder(rootDir, albumDir) || !isWithinFolder(albumDir, outFile)) {
            Log.w(TAG, "Photo file is outside of the album folder %s", photoName);
            return prevTimeMillis;
        }

        // Existing files are kept, not overwritten. Of two same-named photos in one album, only
        // the first is saved.
        if (!outFile.exists()) {
            Log.v(TAG, "Downloading/Saving " + outFile.getPath());
            // Saves the file ContentManager returns for a 2048x2048 bound at the highest priority.
            final File photoFile = cm.loadImageFile(metadata, 2048, 2048, ContentManager.Priority.HIGHEST);
            if (photoFile != null && photoFile.exists()) { // It's already loaded up, yay
                Log.d(TAG, "Download of file " + metadata.getDisplayName() + " complete, saving to disk...");
                IOUtils.storeFile(photoFile, outFile);
                // The clock moves only when a broadcast was allowed, so the 5 s window counts from
                // the last broadcast, not from the last save.
                if (addFileToMediaStore(metadata, outFile, !posted, prevTimeMillis)) {
                    prevTimeMillis = System.currentTimeMillis();
                }
            } else {
                Log.w(TAG, "Could not retrieve one of the files from ContentManager %s", metadata.getName());
                failedItems.add(metadata);
            }
        }

        return prevTimeMillis;
    }

    /**
     * Checks whether a file resolves to the given folder or a location beneath it.
     */
    private static boolean isWithinFolder(final File folder, final File file) {
        // Canonical paths resolve ".." and symbolic links before comparing. The separator suffix
        // stops /Pictures/Trip2 from counting as inside /Pictures/Trip. A path that cannot be
        // resolved counts as outside.
        try {
            final String folderPath = folder.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            Log.ex(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Helper method calculates the Image size of a downloaded photo and then saves it to the Gallery within a particular folder.
     * @param metadata -  metadata of the cloud type object
     * @param imageFile - the image file to be inserted into the MediaStore
     * @param forceBroadcastUpdate - whether to force a broadcast update or allow the request to expire
     * @param prevTimeMillis - the previous time in millis that a successful download and write to mediastore happened
     * @return true if a broadcast was allowed for this insert
     */
    private boolean addFileToMediaStore(final Photo metadata, File imageFile, final boolean forceBroadcastUpdate, final long prevTimeMillis) {

        // Same 2048 bound as the loadImageFile request, so the recorded size matches the saved
        // file.
        final ImageSize widthImageSize = ImageSize.determinePhotoSize(2048, 2048);
        final ImageSize heightImageSize = ImageSize.determinePhotoSize(2048, 2048);
        final int width = BitmapHelper.calculateBoundedWidth(metadata, widthImageSize);
        final int height = BitmapHelper.calculateBoundedHeight(metadata, heightImageSize);

        // The album folder's name is passed as the target folder.
        final String targetFolderName = imageFile.getParentFile().getName();

        //Get Image File meta-data
        final String mimeType = "image/jpeg";
        // Every entry is recorded as a JPEG with no rotation, whatever the file holds.
        final int orientation = 0;

        // Only allow a broadcast once enough time has passed since the last one
        final long timeSince = System.currentTimeMillis() - prevTimeMillis;
        // With the last broadcast at 1000 ms and now at 7000 ms, 6000 >= 5000, so this insert may
        // broadcast.
        final boolean posted = timeSince >= TIME_BETWEEN_REFRESH;
        MediaStoreHelper.addImageToMediaStore(context, imageFile, targetFolderName, width, height, metadata.getCreatedDate(), mimeType,
                orientation, posted, forceBroadcastUpdate);

        // Its important to return the value and not just use forceBroadcastUpdate, so that we only broadcast
        // once for each 5 second period per album download.
        return posted;
    }
}
