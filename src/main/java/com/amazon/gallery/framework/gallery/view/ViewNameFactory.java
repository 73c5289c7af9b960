/*
 * Maps a view descriptor to a title shown to the user, branching first on its collection type and
 * then on tag properties, media property, or media type together with the local-only flag.
 * Localized strings are read from the given context's resources. Tags with neither recognized
 * property fall back to their own label. Custom data sets, unmatched media properties and unlisted
 * collection types get an empty title.
 */
package com.amazon.gallery.framework.gallery.view;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.photos.R;

/**
 * Utility class to get user facing names of a {@link ViewDescriptor}
 */
public final class ViewNameFactory {

    /**
     * Return title depending on viewdescriptor.
     * @param viewDescriptor the viewdescriptor to title
     * @return String title for the viewdescriptor
     */
    public static String getTitle(ViewDescriptor viewDescriptor, Context ctx) {
        String title;
        Resources res = ctx.getResources();

        switch (viewDescriptor.collectionType) {
            case EVERYTHING:
                title = res.getString(R.string.adrive_gallery_common_breadcrumb_all_photos);
                break;
            case TAG:
                // The cloud-drive property is checked before the camera property, so a tag that
                // has both is titled as cloud drive.
                if (viewDescriptor.getTag().hasProperty(TagProperty.YOUR_CLOUD_DRIVE)) {
                    title = res.getString(R.string.adrive_gallery_common_dir_your_cloud_drive);
                } else if (viewDescriptor.getTag().hasProperty(TagProperty.CAMERA)) {
                    title = res.getString(R.string.adrive_gallery_common_dir_camera);
                } else {
                    title = viewDescriptor.getTag().getLabel();
                }
                break;
            case CUSTOM_DATA_SET:
                title = "";
                break;
            case MEDIA_PROPERTY:
                // Only camera, favorite and local properties have titles; any other property falls
                // to the empty title.
                if (viewDescriptor.mediaProperty.equals(CommonMediaProperty.CAMERA)) {
                    title = res.getString(R.string.adrive_gallery_common_dir_camera);
                } else if (viewDescriptor.mediaProperty.equals(CommonMediaProperty.FAVORITE)) {
                    title = res.getString(R.string.adrive_gallery_common_breadcrumb_favorites);
                } else if (viewDescriptor.mediaProperty.equals(CommonMediaProperty.LOCAL)) {
                    title = res.getString(R.string.adrive_gallery_common_breadcrumb_device_photos);
                } else {
                    title = "";
                    DebugAssert.assertTrue(true, "Unexpected property: " + viewDescriptor.mediaProperty);
                }
                break;
            case MEDIA_TYPE:
                // Any type other than PHOTO takes the video strings, e.g. PHOTO with localOnly
                // gives device photos, and a non-photo type without localOnly gives videos.
                if (viewDescriptor.mediaType == MediaType.PHOTO) {
                    title = viewDescriptor.localOnly ?
                            res.getString(R.string.adrive_gallery_common_breadcrumb_device_photos) :
                            res.getString(R.string.adrive_gallery_common_breadcrumb_all_photos);
                } else {
                    title = viewDescriptor.localOnly ?
                            res.getString(R.string.adrive_gallery_common_breadcrumb_device_videos) :
                            res.getString(R.string.adrive_gallery_common_breadcrumb_videos);
                }
                break;
            default:
                title = "";
                break;
        }
        return title;
    }
}
