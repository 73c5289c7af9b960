/*
 * Turns the launching Intent into the gallery's starting view and changes lifecycle behaviour for
 * launches from outside the gallery. getStartingViewDescriptor reads the MIME type, several extras
 * and, for camera launches, the media-store URI, and builds a ViewDescriptor step by step, with
 * later steps overwriting earlier ones. It also records imageMediaType, which getImageMediaType
 * returns afterwards. onCreate, onResume, onSyncMediaStore and shouldCloseOnBack then branch on
 * isLaunchedByCamera() and on the same intent extras.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.data.dao.filter.MediaTypeFilter;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.photos.R;

import java.util.Arrays;
import java.util.List;

public abstract class LauncherActivity extends GalleryActivity {

    private final static String TAG = LauncherActivity.class.getName();
    /**
     * Set only from the "imageMediaType" extra during getStartingViewDescriptor, so it stays null
     * before that runs or when the extra is absent.
     */
    private String imageMediaType;

    public LauncherActivity(BeanFactory beanFactory, GalleryActivityParams params) {
        super(beanFactory, params);
    }

    @Override
    protected ViewDescriptor getStartingViewDescriptor() {
        ViewDescriptor viewDescriptor = new ViewDescriptor();
        Intent intent = getIntent();

        if (intent.hasExtra("imageMediaType")) {
            imageMediaType = intent.getStringExtra("imageMediaType");
        }

        MediaType startingMediaType = null;
        if (intent.getType() != null) {
            if (intent.getType().equals("image/*")) {
                startingMediaType = MediaType.PHOTO;
            } else if (intent.getType().equals("video/*")) {
                startingMediaType = MediaType.VIDEO;
            }
        } else if (imageMediaType != null && imageMediaType.equals("vnd.android.cursor.dir/image")) {
            startingMediaType = MediaType.PHOTO;
        }

        // A recognised type narrows the view manager's filter to that media type and also sets it
        // on the descriptor; videos additionally get the videos breadcrumb title.
        if (startingMediaType != null) {
            MediaFilter filter = new MediaFilter();
            filter.setMediaTypeFilter(new MediaTypeFilter(startingMediaType));
            viewManager.setMediaFilter(filter);
            if (startingMediaType == MediaType.VIDEO) {
                setTitle(R.string.adrive_gallery_common_breadcrumb_videos);
            }
            viewDescriptor.setMediaType(startingMediaType);
        }

        // Only the first of mediaProperty, mediaTag, mediaType and mediaTagId that is present is
        // used, checked in that order.
        if (intent.hasExtra("mediaProperty")) {
            MediaProperty mediaProperty = MediaProperty.fromString(intent.getStringExtra("mediaProperty"));
            viewDescriptor.setMediaProperty(mediaProperty);
        } else if (intent.hasExtra("mediaTag")) {
            Tag tag = (Tag) intent.getSerializableExtra("mediaTag");
            viewDescriptor.setTag(tag);
        } else if (intent.hasExtra("mediaType")) {
            if (intent.hasExtra("localOnly"))
                viewDescriptor.localOnly = intent.getBooleanExtra("localOnly", false);
            // valueOf throws IllegalArgumentException if the string names no MediaType, and
            // NullPointerException if the extra holds no string.
            MediaType mediaType = MediaType.valueOf(intent.getStringExtra("mediaType"));
            viewDescriptor.setMediaType(mediaType);
            if (mediaType == MediaType.VIDEO) {
                setTitle(R.string.adrive_gallery_common_breadcrumb_videos);
            }
        } else if (intent.hasExtra("mediaTagId")) {
            // The id arrives as a String extra and is resolved through tagDao; an unknown id
            // leaves the descriptor without a tag rather than failing.
            ObjectID id = ObjectID.parseString((String) intent.getSerializableExtra("mediaTagId"));

            Tag tag = tagDao.getTagById(id);
            if (tag != null) {
                viewDescriptor.setTag(tag);
            }
        }

        // Runs after the extras above, so for a camera launch or a cameraRoll extra the CAMERA
        // media property is the last one set.
        if (isLaunchedByCamera() || intent.hasExtra("cameraRoll")) {
            viewDescriptor.setMediaProperty(CommonMediaProperty.CAMERA);
            Uri imageUri = intent.getData();

            // Only URIs with the same authority as the external images URI are resolved. The media
            // store is synced first so the item can be found by its stored URI, and the first
            // match becomes the item to open; with no match, the item and its type are cleared to
            // null.
            if (imageUri != null && (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority().equals(imageUri.getAuthority()))) {
                getApplicationBean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStore(false);

                List<MediaItem> items = getApplicationBean(Keys.MEDIA_ITEM_DAO)
                        .getItemsByMetadata("media-store.uri", Arrays.asList(imageUri.toString()));

                if (items != null && items.size() > 0) {
                    viewDescriptor.mediaItem = items.get(0).getObjectId();
                    viewDescriptor.mediaItemType = items.get(0).getType();
                } else {
                    viewDescriptor.mediaItem = null;
                    viewDescriptor.mediaItemType = null;
                }
            }
        }

        // When the descriptor is tag-scoped, opening the tag clears its uploaded and new-content
        // markers; the tag is saved once, and only if either marker was present.
        if (viewDescriptor.collectionType == ViewDescriptor.CollectionType.TAG) {
            boolean shouldSaveTag = false;

            if (viewDescriptor.getTag().hasProperty(TagProperty.UPLOADED)) {
                viewDescriptor.getTag().setProperty(TagProperty.NO_UPLOAD_STATE);
                shouldSaveTag = true;
            }

            if (viewDescriptor.getTag().hasProperty(TagProperty.NEW_CONTENT)) {
                viewDescriptor.getTag().setProperty(TagProperty.NO_NEW_CONTENT);
                shouldSaveTag = true;
            }

            if (shouldSaveTag) {
                tagDao.save(viewDescriptor.getTag(), true);
            }
        }

        // Runs last, so an explicit mediaItem extra overrides any item found from the camera URI;
        // its type is read from the serializable mediaType extra.
        if(intent.hasExtra("mediaItem")){
            viewDescriptor.mediaItem = (ObjectID) intent.getSerializableExtra("mediaItem");
            viewDescriptor.mediaItemType = (MediaType) intent.getSerializableExtra("mediaType");
        }

        return viewDescriptor;
    }

    public final String getImageMediaType() {
        return imageMediaType;
    }


    /**
     * If the initial view descriptor has no tag although a mediaTagId extra was supplied, the view
     * manager is sent to the album list instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (configuration.getInitialViewDescriptor().getTag() == null && getIntent().getSerializableExtra("mediaTagId") != null) {
            viewManager.navigateTo(TagType.ALBUM);
        }
    }

    /**
     * Launch metrics are recorded before super.onResume(). For a camera launch, the
     * CameraToGallery extra holds a start time in milliseconds: a start of 1000 read at 1450
     * tracks a duration of 450 ms, and a missing or zero value records nothing.
     */
    @Override
    protected void onResume() {
        Intent intent = getIntent();
        if (AdLaunchHelper.isAdLaunch(intent)) {
            AdLaunchHelper.process(intent);
            AdLaunchHelper.logLaunchMetric(getApplicationBean(Keys.LAUNCH_SOURCE_PROFILER), intent);
        }

        if (isLaunchedByCamera()) {
            LaunchSourceMetrics.MetricsEvent metricsEvent = LaunchSourceMetrics.MetricsEvent.CameraToGallery;
            if (getIntent().hasExtra(metricsEvent.toString())) {
                long startTime = getIntent().getLongExtra(metricsEvent.toString(), 0);
                if (startTime > 0) {
                    long duration = System.currentTimeMillis() - startTime;
                    getApplicationBean(Keys.LAUNCH_SOURCE_PROFILER).trackTimer(metricsEvent, duration);
                }
            }
        }
        super.onResume();
    }

    /**
     * Camera launches never sync here; other launches reach the parent sync unless a skip is
     * pending.
     */
    @Override
    protected final void onSyncMediaStore() {
        if (isLaunchedByCamera()) {
            return;
        }
        // A pending skip request suppresses exactly one sync
        if (skipMediaStoreSync) {
            skipMediaStoreSync = false;
            return;
        }
        super.onSyncMediaStore();
    }

    /**
     * Back closes the activity only for camera launches.
     */
    @Override
    protected final boolean shouldCloseOnBack() {
        return isLaunchedByCamera();
    }
}
