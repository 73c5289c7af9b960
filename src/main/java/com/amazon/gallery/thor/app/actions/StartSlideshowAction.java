/*
 * Starts ThorSlideShowActivity for the collection a view descriptor describes. canExecute requires
 * a non-empty collection. executeViewDescriptor maps the descriptor to an ALBUM_ID extra and adds
 * an IMAGE_ID extra when one is available.
 */
package com.amazon.gallery.thor.app.actions;

import android.app.Activity;
import android.content.Intent;

import com.amazon.gallery.framework.gallery.actions.ViewDescriptorAction;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.thor.app.activity.ThorSlideShowActivity;

public class StartSlideshowAction implements ViewDescriptorAction {
    private final Activity activity;

    public StartSlideshowAction(Activity activity) {
        this.activity = activity;
    }

    public final boolean canExecute(ViewDescriptor descriptor, MediaItem mediaItem) {
        // A null descriptor or an empty collection disables the action, and executeViewDescriptor
        // dereferences the descriptor without its own check.
        return descriptor != null && descriptor.collectionSize > 0;
    }

    public final void executeViewDescriptor(ViewDescriptor descriptor, MediaItem mediaItem) {
        Intent intent = new Intent(this.activity, ThorSlideShowActivity.class);
        String albumId = null;
        // Only videos, the camera-roll property and a present tag yield an album id, and any other
        // type or value leaves it null.
        switch (descriptor.collectionType) {
            case MEDIA_TYPE:
                if (descriptor.mediaType == MediaType.VIDEO) {
                    albumId = "VIDEOS";
                }
                break;
            case MEDIA_PROPERTY:
                if (descriptor.mediaProperty == CommonMediaProperty.CAMERA) {
                    albumId = "CAMERAROLL";
                }
                break;
            case TAG:
                Tag tag = descriptor.getTag();
                if (tag != null) {
                    albumId = tag.getObjectId().toString();
                }
                break;
        }
        // A null id falls back to ALLPHOTOS, for example a MEDIA_TYPE descriptor for images or a
        // TAG descriptor whose tag is null.
        if (albumId == null) {
            intent.putExtra("ALBUM_ID", "ALLPHOTOS");
        } else {
            intent.putExtra("ALBUM_ID", albumId);
        }
        // The item's ObjectID is sent as a string only when the descriptor names one.
        ObjectID imageId = descriptor.mediaItem;
        if (imageId != null) {
            intent.putExtra("IMAGE_ID", imageId.toString());
        }
        this.activity.startActivity(intent);
    }
}
