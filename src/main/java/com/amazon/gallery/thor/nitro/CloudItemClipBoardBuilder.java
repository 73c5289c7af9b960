package com.amazon.gallery.thor.nitro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.amazon.cardlib.AmazonCardLib;
import com.amazon.clipboard.AmazonClipBuilder;
import com.amazon.clipboard.AmazonClipboardManager;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.actions.PrepareMediaItemsHelper;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds cloud items.
 */
public class CloudItemClipBoardBuilder implements ClipBoardBuilder {

    private static final String TAG = CloudItemClipBoardBuilder.class.getName();

    private final DiskStore diskStore;

    private final MultiStepClipboardUpdater multiStepClipboardUpdater;

    private final PrepareMediaItemsHelper prepareHelper;

    /**
     * Session id and gesture are fixed for this builder; label and content type are set again on
     * every copy.
     */
    public CloudItemClipBoardBuilder(AmazonClipboardManager amazonClipboardManager, AmazonClipBuilder.GestureType gesture
            , int sessionId, PrepareMediaItemsHelper prepareHelper, AmazonCardLib cardLib, DiskStore diskStore) {
        this.prepareHelper = prepareHelper;
        this.diskStore = diskStore;
        this.multiStepClipboardUpdater = new MultiStepClipboardUpdater(amazonClipboardManager, cardLib);
        this.multiStepClipboardUpdater.withSessionId(sessionId).withGestureType(gesture);
    }

    @Override
    public final ClipboardResult copyToClipBoard(MediaItem item) {
        // The updater is shared by every call on this builder, so a link or thumbnail set for an
        // earlier item stays set unless this call overwrites it.
        multiStepClipboardUpdater
                .withLabel(item.getName())
                .withContentType(item.getType());

        ArrayList<MediaItem> mediaItemList = new ArrayList<MediaItem>();
        mediaItemList.add(item);

        //Gets the best local asset for a requested size of 512 pixels.
        Asset asset = diskStore.getBestExistingAsset(item, 512);

        //Status to determine if there is a local asset, and what the choices are from this point moving forward.
        LocalThumbStatus localThumbStatus;

        //Checking that the asset actually exists and the bitmap is successfully created.
        if(asset != null && asset.getAsset().exists() && updateThumbnailBmp(asset.getAsset().getAbsolutePath())
                == ClipboardResult.SUCCESS) {
            // The local asset counts as good enough only if its size reaches the requested 512;
            // for example 256 still triggers the thumbnail fetch below.
            if(asset.getP2Size() >= 512) {
                localThumbStatus = LocalThumbStatus.RES_SATISFIED;
            } else {
                localThumbStatus = LocalThumbStatus.RES_NOT_SATISFIED;
            }
        } else {
            // Reached also when decoding runs out of memory.
            localThumbStatus = LocalThumbStatus.NO_LOCAL_THUMBNAIL;
        }

        //Put a first clip with the local thumbnail on the Amazon Clipboard.
        if(localThumbStatus != LocalThumbStatus.NO_LOCAL_THUMBNAIL) {
            // First of up to three clips; each updateClipboard replaces the previous clip with
            // everything gathered so far.
            this.multiStepClipboardUpdater.updateClipboard();
        }

        //Preparing helper to give us the uri we need.
        prepareHelper.setUriPreference(PrepareMediaItemsHelper.UriPreference.CLOUD);

        //Getting the results back.
        ArrayList<Uri> fullResUriList = prepareHelper.prepareItems(mediaItemList);

        //Setting status to what the results of the clipping are.
        ClipboardResult fullResUriStatus;

        //Checking to see if any uris were returned.
        if(fullResUriList.isEmpty()) {
            fullResUriStatus = ClipboardResult.UNABLE_TO_GET_URI;
        } else {
            //Uses first uri for full res uri link in the clipboard.
            String fullResImageUriStr = fullResUriList.get(0).toString();
            // The thumbnail set earlier, if any, is kept, so this clip carries both.
            this.multiStepClipboardUpdater.withFullResImageLink(fullResImageUriStr);
            fullResUriStatus = ClipboardResult.SUCCESS;
        }

        //On successfully obtaining this latest uri we now "commit" this change to the clipboard.
        if(fullResUriStatus == ClipboardResult.SUCCESS) {
            this.multiStepClipboardUpdater.updateClipboard();
        }


        // Skipped only when the local asset already met 512; otherwise a cloud thumbnail replaces
        // the local one.
        if(localThumbStatus != LocalThumbStatus.RES_SATISFIED) {
            //No satisfying local thumbnail, so try to get a thumbnail uri instead.
            this.prepareHelper.setUriPreference(PrepareMediaItemsHelper.UriPreference.THUMBNAIL);
            this.prepareHelper.setCutSize();
            List<Uri> thumbUriList = this.prepareHelper.prepareItems(mediaItemList);

            ClipboardResult thumbStatus;

            if(thumbUriList.isEmpty()) {
                thumbStatus = ClipboardResult.UNABLE_TO_GET_URI;
            } else {
                // getPath rather than toString, because BitmapFactory.decodeFile expects a file
                // system path.
                String uriStr = thumbUriList.get(0).getPath();
                //Updates the thumbnail bitmap to the new value.
                thumbStatus = updateThumbnailBmp(uriStr);
            }

            if(thumbStatus == ClipboardResult.SUCCESS) {
                this.multiStepClipboardUpdater.updateClipboard();
            }

        }
        // The outcomes of the individual steps are not passed on; callers always receive SUCCESS.
        return ClipboardResult.SUCCESS;
    }

    /**
     * Attempts to update the thumbnail bitmap of the clipboard updater to the bitmap decoded from the given file.
     * @param uri  path to be decoded into the thumbnail bitmap.
     * @return SUCCESS if the thumbnail was updated, INVALID_ITEM if decoding ran out of memory.
     */
    private ClipboardResult updateThumbnailBmp(String uri) {
        // Besides decoding, this stores the bitmap in the updater, so a successful call in a
        // condition has already changed the next clip.
        try {
            Bitmap localThumbBmp = BitmapFactory.decodeFile(uri);
            this.multiStepClipboardUpdater.withLocalThumbnail(localThumbBmp);
            return ClipboardResult.SUCCESS;
        } catch (OutOfMemoryError e) {
            GLogger.ex(TAG, "Error decoding image", e);
            return ClipboardResult.INVALID_ITEM;
        }
    }

    /**
     * Enum holding the results of the attempt to get a locally cached thumbnail from a MediaItem.
     */
    private enum LocalThumbStatus {
        /**
         * The resolution of the thumbnail is greater than or equal to the requested resolution.
         */
        RES_SATISFIED,

        /**
         * The resolution of the thumbnail is less than the requested resolution.
         */
        RES_NOT_SATISFIED,

        /**
         * A local thumbnail file could not be found or opened for this MediaItem.
         */
        NO_LOCAL_THUMBNAIL
    }
}
