/*
 * Plays a video inside the gallery's breadcrumb chrome and, when the activity was started by the
 * camera or by the gallery itself, adds a header with a navigation pane and action bar. onCreate
 * loads the profiler and media item DAO, runs the superclass, then resolves the launching item
 * into mediaItemDrawable, either by media-store Uri or by object id, and builds the header from
 * it. The action bar shows and hides along with the playback controller. It closes the activity on
 * a navigation click or after a successful delete. Start and end metrics use the item's duration
 * when a video item was resolved and otherwise defer to the superclass.
 */
package com.amazon.gallery.thor.video;

import amazon.widget.NavigationPane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.messaging.ActivityResultEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.metrics.VideoEvent;
import com.amazon.gallery.framework.gallery.video.captioning.GalleryCaptioningManager;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.kindle.CameraUtils;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.video.KindleVideoPlaybackActivity;
import com.amazon.gallery.framework.metrics.customer.CustomerMetricsHelper;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.Video;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.thor.app.activity.ThorActionBar;
import com.amazon.gallery.thor.app.ui.navigation.CameralessNavigationPaneValidator;
import com.amazon.gallery.thor.app.ui.navigation.FreeTimeNavigationPaneValidator;
import com.amazon.gallery.thor.app.ui.navigation.ThorNavigationPane;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.photos.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThorVideoPlaybackActivity extends KindleVideoPlaybackActivity {
    private ThorActionBar actionBar;
    private int headerMenuId;
    /**
     * Built at field initialisation with this activity and handed to the superclass through
     * getCaptioningManager.
     */
    private final GalleryCaptioningManager captioningManager = new ThorCaptioningManager(this);
    /**
     * Last orientation seen, so onConfigurationChanged adjusts the action bar only when the
     * orientation really changes.
     */
    private int currentOrientation;
    /**
     * Breadcrumb bar view. It takes focus when the controller hides, and a DOWN key pressed while
     * it has focus brings the controller back.
     */
    private View chrome;
    /**
     * Stays null until fetchMediaItem finds an item. If the intent matches no item it stays null,
     * and the metrics methods then fall back to the superclass.
     */
    protected MediaItemDrawable mediaItemDrawable;
    private MediaItemDao mediaItemDao;

    /**
     * Takes the bean factory for the superclass; the public no-argument constructor supplies
     * ThorVideoActivityBeans.
     */
    private ThorVideoPlaybackActivity(BeanFactory bf) {
        super(bf);
    }

    public ThorVideoPlaybackActivity() {
        this(new ThorVideoActivityBeans());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both beans are looked up before super.onCreate; mediaItemDao must be set before
        // fetchMediaItem runs below.
        this.profiler = getApplicationBean(Keys.UI_METRICS_PROFILER);
        mediaItemDao = getApplicationBean(Keys.MEDIA_ITEM_DAO);
        super.onCreate(savedInstanceState);
        // The caller can choose the header menu through the HEADER_ACTION_MENU_ID extra; without
        // it, video_activity_menu is used.
        headerMenuId = getIntent().getIntExtra("HEADER_ACTION_MENU_ID", R.menu.video_activity_menu);
        currentOrientation = getResources().getConfiguration().orientation;
        // Only looked up after super.onCreate, so createHeader, onHideController and onKeyDown all
        // depend on onCreate having run.
        chrome = findViewById(R.id.chrome_breadcrumb_bar);

        // Other launches get no header and actionBar stays null, which is why hide, show,
        // onDestroy and onConfigurationChanged check it for null.
        if (isLaunchedByCamera() || isLaunchedByUs()) {
            fetchMediaItem();
            if (mediaItemDrawable != null) {
                createHeader(mediaItemDrawable.getMediaItem());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (actionBar != null) {
            actionBar.onDestroy();
        }
    }

    /**
     * Fetch the MediaItem represented by the launching intent's Uri or object id
     */
    private void fetchMediaItem() {
        // Does nothing once an item is resolved, so the metrics methods can call it again cheaply.
        if (mediaItemDrawable == null) {
            if (isLaunchedByCamera()) {
                Uri uri = getIntent().getData();
                // Only Uris with the media store's external content authority are looked up, by
                // their full string under the "media-store.uri" metadata key. The first match is
                // used, and a null or empty result leaves the drawable null.
                if (uri != null && MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority().equals(uri.getAuthority())) {
                    List<MediaItem> items = mediaItemDao.getItemsByMetadata("media-store.uri", Arrays.asList(uri.toString()));
                    MediaItem item = items != null && items.size() > 0 ? items.get(0) : null;
                    if (item != null) {
                        mediaItemDrawable = new DummyVideoDrawable(item);
                    }
                }
            } else if (isLaunchedByUs()) {
                // In-app launches pass the item id as a string extra, which is parsed back into an
                // ObjectID.
                String itemId = getIntent().getStringExtra("OBJECT_ID");
                if (itemId != null) {
                    MediaItem item = mediaItemDao.getItemById(ObjectID.parseString(itemId));
                    if (item != null) {
                        mediaItemDrawable = new DummyVideoDrawable(item);
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, so it can only be left through its single button,
     * which finishes the activity; always returns true.
     */
    @Override
    protected final boolean displayErrorDialogue(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.adrive_gallery_common_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    protected void createHeader(final MediaItem mediaItem) {
        chrome.setVisibility(View.VISIBLE);
        TagDao tagDao = this.<TagDao>getApplicationBean(Keys.TAG_DAO);
        NavigationPane.NavigationPaneConfiguration config = new NavigationPane.NavigationPaneConfiguration();
        config.setAlwaysOpen(true);
        // The status bar height dimension becomes the pane's top margin, truncated to whole
        // pixels.
        int navMarginTop = (int)getResources().getDimension(R.dimen.status_bar_height);
        ThorNavigationPane navigationPane = new ThorNavigationPane(this, tagDao, mediaItemDao, navMarginTop, config);

        // The cameraless validator is on only when the device has no camera; the FreeTime
        // validator follows the FreeTime bean's state.
        boolean isCameraless = !CameraUtils.isCameraAvailable(this);
        navigationPane.enableNavigationPaneValidator(CameralessNavigationPaneValidator.class, isCameraless);
        navigationPane.enableNavigationPaneValidator(FreeTimeNavigationPaneValidator.class, getApplicationBean(AppKeys.THOR_FREE_TIME).isFreeTime());

        actionBar = new ThorActionBar(navigationPane, this, true);
        actionBar.setup(headerMenuId, -1, 0, null, new ThorActionBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick() {
                finish();
            }
        });

        ((DeleteAction)actionBar.getAction()).setActionListener(new DeleteAction.DeleteActionListener() {
            // The action bar's action is cast to DeleteAction. The activity finishes only when the
            // delete succeeded; a failed delete keeps playback open.
            @Override
            public final void onDeleteExecuted(boolean success) {
                if (success == true) {
                    finish();
                }
            }
        });

        // collectionSize defaults to 1 when the caller sends no COLLECTION_SIZE.
        ViewDescriptor viewDescriptor = new ViewDescriptor();
        viewDescriptor.mediaItem = mediaItem.getObjectId();
        viewDescriptor.mediaItemType = mediaItem.getType();
        viewDescriptor.collectionSize = getIntent().getIntExtra("COLLECTION_SIZE", 1);

        Intent intent = getIntent();
        // Restores the collection the user came from. The PREVIOUS_COLLECTION_TYPE_DATA extra is
        // cast according to the type: for TAG it must hold a Tag, for MEDIA_TYPE a MediaType, and
        // for MEDIA_PROPERTY a MediaProperty.
        ViewDescriptor.CollectionType collectionType = (ViewDescriptor.CollectionType) intent.getSerializableExtra("PREVIOUS_COLLECTION_TYPE");
        if (collectionType != null) {
            switch (collectionType) {
                case TAG:
                    Tag tag = (Tag) intent.getSerializableExtra("PREVIOUS_COLLECTION_TYPE_DATA");
                    viewDescriptor.setTag(tag);
                    break;
                case MEDIA_TYPE:
                    MediaType type = (MediaType) intent.getSerializableExtra("PREVIOUS_COLLECTION_TYPE_DATA");
                    viewDescriptor.setMediaType(type);
                    break;
                case MEDIA_PROPERTY:
                    MediaProperty property = (MediaProperty) intent.getSerializableExtra("PREVIOUS_COLLECTION_TYPE_DATA");
                    viewDescriptor.setMediaProperty(property);
                    break;
                default:
                    break;
            }
        } else {
            // Unlike isLaunchedByCamera, which only checks that this extra exists, this reads its
            // value. An extra present but false adds no CAMERA property.
            boolean isCamera = intent.getBooleanExtra("com.amazon.camera.extra.CAMERA_ORIGIN", false);
            if (isCamera) {
                viewDescriptor.setMediaProperty(CommonMediaProperty.CAMERA);
            }
        }

        // The descriptor is complete only after the focused index is set, and then it is passed to
        // viewStateChanged before updateHeaderOptions.
        viewDescriptor.focusedMediaItemIndex = getIntent().getIntExtra("FOCUSED_INDEX", 0);
        actionBar.viewStateChanged(viewDescriptor);
        actionBar.updateHeaderOptions(viewDescriptor, mediaItem);
    }

    @Override
    public final void onHideController() {
        // Moves focus to the chrome so that D-pad navigation continues in the header while the
        // controller is hidden.
        chrome.requestFocus();
    }

    @Override
    public final void hide() {
        super.hide();
        if(actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public final void show() {
        super.show();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the resources, not from newConfig, and compares it with the
        // stored value.
        final int newOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation != newOrientation) {
            if (actionBar != null) {
                actionBar.adjustRightMargin();
            }
            currentOrientation = newOrientation;
        }
    }

    private boolean isLaunchedByCamera() {
        Intent intent = getIntent();
        // True whenever the extra is present, whatever its value.
        return intent.hasExtra("com.amazon.camera.extra.CAMERA_ORIGIN");
    }

    @Override
    protected final GalleryCaptioningManager getCaptioningManager() {
        return captioningManager;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NavDirection direction = NavDirection.getDirectionForKey(keyCode);
        // The key is still passed to the superclass after the controller is shown.
        if (direction == NavDirection.DOWN && chrome.hasFocus()) {
            controller.show();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void logVideoStartPlaying() {
        // The item may not have been resolved yet. fetchMediaItem can still leave it null, and
        // then the superclass logs instead.
        if (mediaItemDrawable == null) {
            fetchMediaItem();
        }
        if ((mediaItemDrawable != null) && (mediaItemDrawable.getMediaItem().getType() == MediaType.VIDEO)) {
            long videoDuration = ((Video) mediaItemDrawable.getMediaItem()).getDuration();
            // The duration in milliseconds is tagged as whole seconds, truncated: 90500 ms becomes
            // "90".
            profiler.trackEvent(VideoEvent.StartVideo,
                                CustomerMetricsHelper.getExtraEventTag(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(videoDuration))));
        } else {
            super.logVideoStartPlaying();
        }
    }

    @Override
    public final void logVideoEndPlaying(long currentSeekTime) {
        if (mediaItemDrawable == null) {
            fetchMediaItem();
        }
        if ((mediaItemDrawable != null) && (mediaItemDrawable.getMediaItem().getType() == MediaType.VIDEO)) {
            long videoDuration = ((Video) mediaItemDrawable.getMediaItem()).getDuration();
            // For example, with a 60000 ms video, a seek time of 60000 or more is tagged "full",
            // while a seek time of 42300 is tagged "42". A duration of 0 is never counted as full.
            if ((videoDuration > 0) && (currentSeekTime >= videoDuration)) {
                profiler.trackTimer(VideoEvent.EndVideo, currentSeekTime, CustomerMetricsHelper.getExtraEventTag("full"));
            } else {
                profiler.trackTimer(VideoEvent.EndVideo, currentSeekTime,
                                    CustomerMetricsHelper.getExtraEventTag(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(currentSeekTime))));
            }
        } else {
            super.logVideoEndPlaying(currentSeekTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1010 carries the chosen share target's activity name, which is posted on
        // the global bus. The name is null when no result data came back.
        switch (requestCode) {
            case 1010:
                String corpus = null;
                if (data != null) {
                    corpus = data.getStringExtra("com.amazon.unifiedshare.chosen_activity_name");
                }
                GlobalMessagingBus.post(new ActivityResultEvent(this, corpus));
                break;
            default:
                break;
        }
    }
}
