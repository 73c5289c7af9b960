package com.amazon.photos.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.view.Surface;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.ContentManager;
import com.amazon.photos.provider.ImageSize;
import com.amazon.photos.provider.SharedImageStore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Manages images for CMS.
 * Generates Thumbnails and Hero Images based on CMS.
 */
public class CMSImageFactory {
    private static final String TAG = "CMSImageFactory";
    /**
     * Placeholder returned by getImageFile when no cached image exists and the caller did not ask
     * for the actual image. One instance is shared by every caller and is never written here.
     */
    private static final File TEMP_FILE = new File("/dev/null");
    private final Context context;

    private final SimilarItems similarItems;

    /**
     * Set once from resources in the constructor. deleteCMSImages passes the same sizes, so they
     * must match the sizes used when the images were stored.
     */
    private int THUMB_IMAGE_WIDTH;
    private int THUMB_IMAGE_HEIGHT;
    private int HERO_IMAGE_WIDTH;
    private int HERO_IMAGE_HEIGHT;

    /**
     * @param context Context is needed to initialize the dimension of Hero image and Thumbnails
     * @param db CMSDB object is needed by similar items logic
     */
    public CMSImageFactory(@NonNull final Context context, final CMSDB db) {
        this.context = context;
        this.similarItems = new SimilarItems(context, db);
        // Must run after context is assigned, since it reads resources through it.
        initConstants();
    }

    /**
     * Init Method to initialize the image dimension of Hero Image and Thumbnails from resource
     */
    private final void initConstants() {
        final Resources res = context.getResources();
        THUMB_IMAGE_WIDTH = res.getDimensionPixelSize(R.dimen.CMS_THUMB_IMAGE_MAX_WIDTH);
        THUMB_IMAGE_HEIGHT = res.getDimensionPixelSize(R.dimen.CMS_THUMB_IMAGE_MAX_HEIGHT);
        HERO_IMAGE_WIDTH = res.getDimensionPixelSize(R.dimen.CMS_CAROUSEL_IMAGE_MAX_WIDTH);
        HERO_IMAGE_HEIGHT = res.getDimensionPixelSize(R.dimen.CMS_CAROUSEL_IMAGE_MAX_HEIGHT);
    }

    /**
     * Api to return Content Manager or Shared Image Store's thumbnail for given album
     *
     * @param albumId   album id
     * @param coverPhoto coverPhoto for the given albumId
     * @return thumbnail for the given coverPhoto
     */
    public File getThumbnail(@NonNull final ObjectID albumId, final Photo coverPhoto) throws CMSImageLoadingException {
        // getImageFile is static and cannot create this inner exception, so its failures are
        // translated here.
        try {
            // Thumbnails always need the real image and carry no overlay text.
            return getImageFile(albumId, coverPhoto, THUMB_IMAGE_WIDTH, THUMB_IMAGE_HEIGHT,
                    SharedImageStore.OverlayTextConfig.THUMB_IMAGE, null, true);
        } catch (BitmapHelper.TrackedBitmapOutOfMemory e) {
            throw new CMSImageLoadingException("OutOfMemory while fetching Thumbnail for CMS");
        } catch (FileNotFoundException e) {
            throw new CMSImageLoadingException("FileNotFoundException while fetching Thumbnail for CMS");
        } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught before
            // this clause for the code to compile.
            throw new CMSImageLoadingException("Could not create temporary thumbnail placeholder file");
        }
    }

    /**
     * Api to return Hero Image for given coverPhoto
     *
     * @param albumId album id
     * @param coverPhoto cover photo for the given albumId
     * @param albumName name of the album
     * @param areActualImagesRequired are actual images required by the client(true or false)
     * @return herImage for the given coverPhoto
     */
    public File getHeroImage(@NonNull final ObjectID albumId, final Photo coverPhoto,
            final String albumName, final boolean areActualImagesRequired) throws CMSImageLoadingException {
        try {
            // Unlike thumbnails, the album name is drawn over the image, and a false flag may
            // return the placeholder instead of loading.
            return getImageFile(albumId, coverPhoto, HERO_IMAGE_WIDTH, HERO_IMAGE_HEIGHT,
                    SharedImageStore.OverlayTextConfig.HERO_IMAGE, albumName, areActualImagesRequired);
        } catch (FileNotFoundException e) {
            throw new CMSImageLoadingException("FileNotFoundException while fetching Hero Image for CMS");
        } catch (BitmapHelper.TrackedBitmapOutOfMemory e) {
            throw new CMSImageLoadingException("OutOfMemory while fetching Hero Image for CMS");
        } catch (IOException e) {
            throw new CMSImageLoadingException("Could not create temporary file");
        }
    }

    /**
     * Api to return similar images for an album
     *
     * @param albumId album id
     * @param areActualImagesRequired are actual images required by the client(true or false)
     * @return et of similar items
     */
    public Set<SimilarItems.SimilarItem> getSimilarImages(final ObjectID albumId, final boolean areActualImagesRequired) {
        // Without actual images no similar-items query is made and an immutable empty set is
        // returned.
        Set<SimilarItems.SimilarItem> resultSet = Collections.emptySet();
        if (areActualImagesRequired) {
            resultSet = similarItems.getMLTItems(albumId, areActualImagesRequired);
            Log.d(TAG, "Similar Items Result Set " + resultSet);
        }
        return resultSet;
    }

    /**
     * Helper method to get either imageFile from Shared Image Store
     * or loads thumbnail from the ContentManager available with internal File Path.
     *
     * @param albumId album id
     * @param coverPhoto cover photo for the given albumId
     * @param width desired width
     * @param height desired height
     * @param config image configuration (HERO or THUMB)
     * @param layoverText text to overlay on the cover art
     * @param returnActualImage should return the actual image
     * @return actual image or temp placeholder file
     */
    @NonNull
    static File getImageFile (final ObjectID albumId, final Photo coverPhoto, final int width, final int height,
            final SharedImageStore.OverlayTextConfig config, @CheckForNull final String layoverText, boolean returnActualImage)
            throws BitmapHelper.TrackedBitmapOutOfMemory, IOException {
        final SharedImageStore sharedImageStore = GlobalScope.getInstance().createSharedImageStore();
        File imageFile = sharedImageStore.getInternalSharedFile(coverPhoto, width, height,
                config, layoverText, !returnActualImage);

        // On a cache miss, only a caller that wants the actual image triggers a load. Otherwise
        // the shared placeholder is returned and nothing is fetched or written.
        if (!imageFile.exists()) {
            if (returnActualImage) {
                final BitmapHelper.TrackedBitmap bm =  loadImageFromContentManager(albumId, coverPhoto, width, height);
                imageFile = sharedImageStore.requestInternalSharedFile(coverPhoto, bm, width, height, true, layoverText, config);
            } else {
                imageFile = TEMP_FILE;
            }
        }
        return imageFile;
    }

    /**
     * Helper method to load ContentManager with new request
     * @param albumId album id
     * @param coverPhoto cover photo for the given albumId
     * @param width desired width
     * @param height desired height
     * @return the image or null
     */
    @CheckForNull
    private static BitmapHelper.TrackedBitmap loadImageFromContentManager(final ObjectID albumId, final Photo coverPhoto,
            int width, int height) {
        final ContentManager cm = GlobalScope.getInstance().createContentManager();
        final int largestDisplayableSize = ImageSize.LARGEST_DISPLAYABLE.getBoundingSize();
        final boolean isPhotoLandscape = coverPhoto.getWidth() > coverPhoto.getHeight();
        // Landscape photos scale the requested height by width/height, and portrait or square ones
        // scale the width by height/width. Each result is capped at the largest displayable
        // bounding size. Example: a 4000x3000 photo with a 300x200 request asks for 300x266,
        // because 200*4/3 = 266.67 truncates. A zero height on a landscape photo gives an infinite
        // ratio, which the cast turns into Integer.MAX_VALUE and the cap then bounds.
        if (isPhotoLandscape) {
            height = (int) (height * ((float) coverPhoto.getWidth() / (float) coverPhoto.getHeight()));
            if (height > largestDisplayableSize) {
                height = largestDisplayableSize;
            }
        } else {
            width = (int) (width * ((float) coverPhoto.getHeight() / (float) coverPhoto.getWidth()));
            if (width > largestDisplayableSize) {
                width = largestDisplayableSize;
            }
        }
        final BitmapHelper.TrackedBitmap originalBitmap = cm.loadImageBitmap(coverPhoto, width, height,
                ContentManager.Priority.NORMAL, false);
        if (originalBitmap == null) {
            // No bitmap is available yet, so a background sub-task is queued with the adjusted
            // size. The null is still returned to getImageFile and passed on to the store.
            CMSTaskTracker.getInstance().addSubTask(albumId, coverPhoto, width, height);
        }
        return originalBitmap;
    }

    /**
     * Helper method to clean older thumb and hero images
     *
     * @param id object ID
     */
    void deleteCMSImages(final String id) {
        final SharedImageStore store = GlobalScope.getInstance().createSharedImageStore();
        // Removes both the thumbnail and the hero image stored for this id.
        store.deleteInternalSharedFile(id, THUMB_IMAGE_WIDTH, THUMB_IMAGE_HEIGHT);
        store.deleteInternalSharedFile(id, HERO_IMAGE_WIDTH, HERO_IMAGE_HEIGHT);
    }

    /**
     * Used if the requested image can not be retrieved.
     */
    class CMSImageLoadingException extends Surface.OutOfResourcesException {

        private static final long serialVersionUID = 6960285062297579468L;

        /**
         * Construct an exception that contains the specified detail message.
         *
         * @param errorMessage
         *            the detail message for this exception.
         */
        public CMSImageLoadingException(final String errorMessage) {
            super(errorMessage);
        }
    }
}
