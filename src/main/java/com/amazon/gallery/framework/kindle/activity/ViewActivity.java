/*
 * Opens the gallery viewer for media handed over by an intent and records the launch as photo view
 * mode. getStartingViewDescriptor picks the items to show from a list of media-store URIs, a
 * media-store data URI, or any other URI turned into a single photo item. On resume the breadcrumb
 * bar is hidden and the media store is synced unless parentalblocked() reports true.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.amazon.gallery.foundation.image.BitmapDecoder;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreSyncProvider;
import com.amazon.gallery.framework.data.model.MediaItemCollectionBeanImpl;
import com.amazon.gallery.framework.data.model.PhotoBeanImpl;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.photos.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ViewActivity extends GalleryActivity {
    public static final String TAG = ViewActivity.class.getName();

    public ViewActivity(BeanFactory factory, GalleryActivityParams params) {
        super(factory, params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted on each creation, including recreation after a configuration change.
        getApplicationBean(Keys.LAUNCH_SOURCE_PROFILER).trackEvent(LaunchSourceMetrics.MetricsEvent.PhotoViewMode);
    }

    @Override
    protected final ViewDescriptor getStartingViewDescriptor() {
        MediaItemDao mediaItemDao = getApplicationBean(Keys.MEDIA_ITEM_DAO);

        // generate an initial ViewDescriptor based on the provided intent
        Intent intent = getIntent();

        // A URI list extra takes priority; the intent's data URI is used only when this extra is
        // absent.
        ArrayList<String> uriList = intent.getStringArrayListExtra("com.amazon.camera.extras.URIs");

        MediaItemCollectionBeanImpl mediaCollection = new MediaItemCollectionBeanImpl();
        ViewDescriptor viewDescriptor = new ViewDescriptor();
        // Every descriptor is marked local, so an intent with no list and no data still gets a
        // descriptor with no item chosen.
        viewDescriptor.setMediaProperty(CommonMediaProperty.LOCAL);
        if (uriList != null) {
            // Items are matched on their media-store URI metadata; the whole result becomes the
            // custom data set with no starting item set here.
            final List<MediaItem> itemsByURI = mediaItemDao.getItemsByMetadata("media-store.uri", uriList);
            mediaCollection.mediaItems = itemsByURI;
            viewDescriptor.setCustomDataSet(mediaCollection);
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                // Only URIs with the same authority as media-store images are looked up in the
                // DAO; all others become a standalone photo.
                if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority().equals(uri.getAuthority())) {
                    List<MediaItem> mediaItems = mediaItemDao.getItemsByMetadata("media-store.uri", Arrays.asList(uri.toString()));
                    mediaCollection.mediaItems = mediaItems;
                    KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                    // While the keyguard restricts input the viewer is limited to the looked-up
                    // items; otherwise no custom set is given.
                    viewDescriptor.setCustomDataSet(km.inKeyguardRestrictedInputMode() ? mediaCollection : null);
                    if (mediaItems != null && mediaItems.size() > 0) {
                        // The first match becomes the starting item; an empty or null result
                        // leaves no item and no type.
                        viewDescriptor.mediaItem = mediaItems.get(0).getObjectId();
                        viewDescriptor.mediaItemType = mediaItems.get(0).getType();
                    } else {
                        viewDescriptor.mediaItem = null;
                        viewDescriptor.mediaItemType = null;
                    }
                } else {
                    MediaItem mediaItem = new PhotoBeanImpl();
                    // The ID comes from the URI's hash code, so the same URI gives the same ID
                    // across launches.
                    mediaItem.setObjectId(new ObjectID(0L, uri.hashCode()));
                    mediaItem.setLocalPath(uri.toString());
                    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                        // Content-scheme URIs are flagged as blobs, since they have no file path.
                        mediaItem.getProperties().add(CommonMediaProperty.BLOB);
                    }
                    mediaItem.getProperties().add(CommonMediaProperty.LOCAL);
                    // Size is taken from the decoder's bounds for this URI, not from stored
                    // metadata.
                    BitmapFactory.Options bitmapSize = BitmapDecoder.getBitmapDimensions(this, uri);
                    mediaItem.setWidth(bitmapSize.outWidth);
                    mediaItem.setHeight(bitmapSize.outHeight);
                    mediaCollection.mediaItems = Arrays.asList(mediaItem);
                    viewDescriptor.setCustomDataSet(mediaCollection);
                    viewDescriptor.mediaItem = mediaItem.getObjectId();
                    viewDescriptor.mediaItemType = mediaItem.getType();
                }
            }
        }
        return viewDescriptor;
    }

    @Override
    protected void onResume() {
        GLogger.i(TAG,"onResume");
        //ViewActivity does not have a breadcrumb bar
        View breadcrumbBar = findViewById(R.id.chrome_breadcrumb_bar);
        if (breadcrumbBar != null) {
            breadcrumbBar.setVisibility(View.GONE);
        }
        MediaStoreSyncProvider mediaStoreSyncProvider = getApplicationBean(Keys.MEDIA_STORE_SYNC_PROVIDER);
        if(!parentalblocked()){
            // The sync is skipped when parentalblocked() returns true; super.onResume() then runs
            // after it.
            mediaStoreSyncProvider.syncMediaStore();
        }
        super.onResume();
    }

    @Override
    protected final void onSyncMediaStore() {

    }
}
