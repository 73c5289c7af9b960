/*
 * Drives the tablet panel shown while a session with another device is connected: a hero image of
 * the active photo between previous and next previews, a seek bar for videos, shuffle, repeat and
 * slideshow toggles, and a device picker bar that is moved between the gallery chrome and the
 * panel. setActivePhoto hands each new photo to a worker thread, where showActivePhoto resolves
 * local media items under stateLock, shows whatever cached file is already on disk, and then asks
 * loadExactPreview for the 512 file, which is kept only if the version token has not moved on.
 * refreshDisplay posts updateDisplay to the UI thread, which copies the three preview drawables
 * into their image views. onDeviceConnected and onRotate attach and lay out the panel, while
 * disconnectSession, onBeginRotation and onDestroy hide it and return the picker bar to the
 * gallery chrome. Most public methods synchronize on the instance, and showActivePhoto takes that
 * monitor inside stateLock through highlight.
 */
package com.amazon.gallery.whisperplay.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.VideoSqliteImpl;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.disk.ContentLoadCallback;
import com.amazon.gallery.whisperplay.PhotosLocalFilePathHandler;
import com.amazon.gallery.whisperplay.SortedCollection;
import com.amazon.gallery.whisperplay.WhisperPlayController;
import com.amazon.gallery.whisperplay.WhisperPlaySeekBar;
import com.amazon.gallery.whisperplay.metrics.WhisperPlayMetrics;
import com.amazon.photos.R;
import com.amazon.photos.services.AddPhoto;
import com.amazon.photos.services.OrderedCollection;
import com.amazon.photos.services.VideoState;
import com.amazon.photos.services.WhisperPlayUIHandler;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.ThreadUtils;

/**
 * Two locks are used: the instance monitor for UI-facing state and video state, and stateLock for
 * the photo and neighbour lookups.
 */
public class TabletWhisperPlayUIHandler implements WhisperPlayUIHandler {
    static final String TAG = TabletWhisperPlayUIHandler.class.getName();

    /**
     * Token stamped with uptime millis by showActivePhoto and updatePreviews; a pending exact load
     * of a neighbour keeps the value it was started with and discards its result when this has
     * changed.
     */
    long previewVersion = SystemClock.uptimeMillis();

    /**
     * The token of the last showActivePhoto, which alone reloads the background. An updatePreviews
     * that only reloads the neighbours does not drop the background's load.
     */
    long backgroundVersion = previewVersion;

    private WhisperPlayMetrics whisperPlayProfiler;
    private final Activity activity;
    private final boolean isFullScreenActivity;
    final PhotosLocalFilePathHandler photosLocalFilePathHandler;
    private final ViewManager viewManager;
    private final Device localDevice;

    private final WhisperPlaySeekBar whisperPlaySeekBar;
    private final ViewGroup heroImageContainer;
    private final TextView waitForActionText;
    private final ImageView leftImage;
    private final ImageView heroImage;
    private final ImageView rightImage;
    /**
     * Each holder keeps the decoded drawable together with the file path it came from;
     * updateDisplay shows a view only while its holder has a drawable, so clearing a holder hides
     * that view at the next refresh.
     */
    private final WhisperPlayPreviewDrawable background = new WhisperPlayPreviewDrawable();
    private final WhisperPlayPreviewDrawable left = new WhisperPlayPreviewDrawable();
    private final WhisperPlayPreviewDrawable right = new WhisperPlayPreviewDrawable();

    private final ViewGroup whisperPlayContainer;
    private final ViewGroup devicePickerContainerBar;
    private final ViewGroup whisperPlayImageContainer;
    private final ViewGroup chromeBreadcrumbOriginalContainer;
    private final ViewGroup whisperPlayChromeContainer;
    private final ViewGroup mediaControllerAnchor;
    /**
     * Read by onRotate, which lays out and shows the panel only while a device is connected.
     */
    private volatile boolean isConnected = false;

    /**
     * Held across the disk lookups and approximate decodes in showActivePhoto and updatePreviews,
     * which keeps their reads of lastLocalActivePhoto and orderedCollection consistent with each
     * other.
     */
    private final Object stateLock = new Object();
    private OrderedCollection orderedCollection;
    private AddPhoto highlightedPhoto = null;
    private VideoState videoState = new VideoState();
    private AddPhoto activePhoto = null;
    /**
     * The most recent active photo whose media is on this device; updatePreviews finds neighbours
     * from its collection index. It is reset to null by setSlideshowOrdering and whenever the
     * ordered collection changes size, after which updatePreviews loads no neighbours until
     * another local photo becomes active.
     */
    private AddPhoto lastLocalActivePhoto = null;
    private final ImageButton slideshow;
    private final ImageButton shuffle;
    private final ImageButton repeat;
    /**
     * setRepeat notifies onRepeatListener; setSlideshow notifies onSlideshowListener only when
     * asked to trigger it.
     */
    private ToggleListener onRepeatListener = null;
    private ToggleListener onSlideshowListener = null;
    private boolean isShuffleActive = false;
    private boolean isRepeatActive = false;
    private boolean isSlideshowActive = false;
    private final ProgressBar progressSpinner;

    public TabletWhisperPlayUIHandler(final Activity activity, final boolean isFullScreenActivity, final ViewManager viewManager,
                                      final Device localDevice,
                                      final PhotosLocalFilePathHandler photosLocalFilePathHandler,
                                      final ViewGroup devicePickerContainerBar) {
        this.activity = activity;
        this.viewManager = viewManager;
        this.localDevice = localDevice;
        this.isFullScreenActivity = isFullScreenActivity;
        this.photosLocalFilePathHandler = photosLocalFilePathHandler;

        // An earlier handler on the same activity may already have inflated the stub.
        // ViewStub.inflate removes the stub from the hierarchy, so the inflated id is looked up
        // first and the stub is used only when that lookup finds nothing.
        ViewGroup root = (ViewGroup)activity.findViewById(R.id.whisper_play_container_inflatedId);
        if (root != null) {
            whisperPlayContainer = root;
        } else {
            ViewStub viewStub = (ViewStub) activity.findViewById(R.id.whisper_play_container_stub);
            whisperPlayContainer = (ViewGroup) viewStub.inflate();
        }

        whisperPlaySeekBar = new WhisperPlaySeekBar(activity);
        this.devicePickerContainerBar = devicePickerContainerBar;

        // The seek bar spans the full width at the bottom of its FrameLayout parent; it starts at
        // position 0 and hidden, and is only attached to mediaControllerAnchor by onRotate.
        FrameLayout.LayoutParams containerBarLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        containerBarLayout.gravity = Gravity.BOTTOM;
        whisperPlaySeekBar.setLayoutParams(containerBarLayout);
        whisperPlaySeekBar.setSeekPos(0);
        whisperPlaySeekBar.hide();

        heroImageContainer = (ViewGroup)activity.findViewById(R.id.whisper_play_hero_image_container);
        waitForActionText = (TextView)activity.findViewById(R.id.whisperplay_wait_for_action_text);
        leftImage = (ImageView)activity.findViewById(R.id.whisper_left_image);
        heroImage = (ImageView)activity.findViewById(R.id.whisper_play_hero_image);
        rightImage = (ImageView)activity.findViewById(R.id.whisper_right_image);
        whisperPlayChromeContainer = (ViewGroup)whisperPlayContainer.findViewById(R.id.whisperplay_chrome_container);
        // The picker bar's home when the panel is hidden; full-screen activities use the chrome
        // layout container, others the main layout.
        chromeBreadcrumbOriginalContainer = isFullScreenActivity ?
                (ViewGroup)activity.findViewById(R.id.gallery_chrome_layout_container) :
                (ViewGroup)activity.findViewById(R.id.gallery_activity_main_layout);
        whisperPlayImageContainer = (ViewGroup)activity.findViewById(R.id.whisperplay_panel_image_container);
        mediaControllerAnchor = (ViewGroup)activity.findViewById(R.id.media_controller_anchor);
        progressSpinner = (ProgressBar)activity.findViewById(R.id.whisper_play_progress_dialog);
        shuffle = (ImageButton)whisperPlayContainer.findViewById(R.id.shuffle_toggle);
        repeat = (ImageButton)whisperPlayContainer.findViewById(R.id.repeat_toggle);
        slideshow = (ImageButton)whisperPlayContainer.findViewById(R.id.slideshow_toggle);

        // The action text stays hidden and the toggles disabled until the panel is in use;
        // updateDisplay enables the toggles once any preview has an image.
        postShowActionText(false);
        slideshow.setEnabled(false);
        shuffle.setEnabled(false);
        repeat.setEnabled(false);

        hideWhisperPlayContainer();
    }

    @Override
    public synchronized void onDestroy() {
        // Drops the grid focus of the highlighted photo and puts the picker bar back in the
        // gallery chrome before the seek bar is detached.
        refreshHighlight(false, false);
        hideWhisperPlayContainer();
        mediaControllerAnchor.removeView(whisperPlaySeekBar);
        whisperPlayChromeContainer.removeView(devicePickerContainerBar);
    }

    @Override
    public synchronized void disconnectSession(final boolean showConfirmation) {
        if(showConfirmation) {
            final DialogManager dialogManager = ((BeanAwareActivity) activity).getApplicationBean(Keys.DIALOG_MANAGER);
            dialogManager.dismissActiveDialog();
            dialogManager.createConfirmDialogWithOKButton(activity, R.string.adrive_gallery_common_whisperplay_disconnect_confirmation).show();
        }

        isConnected = false;
        hideWhisperPlayContainer();
        whisperPlaySeekBar.hide();
    }

    @Override
    public synchronized void onDeviceConnected() {
        // The wait-for-action text stays up until showActivePhoto hides it for the first photo;
        // onRotate does the layout and the view attachment.
        isConnected = true;
        postShowActionText(true);
        onRotate();
    }

    /**
     * Posting to the view's queue lets worker threads call this; the visibility change always runs
     * on the UI thread.
     */
    private void postShowActionText(final boolean shouldShow) {
        waitForActionText.post(new Runnable() {
            @Override
            public void run() {
                waitForActionText.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public synchronized void setShuffle(boolean shuffle) {
        isShuffleActive = shuffle;
        if(shuffle) {
            this.shuffle.setImageResource(R.drawable.wp_shuffle_active_selector);
        } else {
            this.shuffle.setImageResource(R.drawable.wp_shuffle_selector);
        }

        left.clear();
        right.clear();
    }

    @Override
    public void setSlideshowOrdering(final OrderedCollection orderedCollection) {
        this.orderedCollection = orderedCollection;
        lastLocalActivePhoto = null;

        final TabletWhisperPlayUIHandler finalThis = this;
        orderedCollection.setOnCollectionChangedListener(new OrderedCollection.OnCollectionChangedListener() {
            // Size at registration, updated only when a change alters it.
            int oldSize = orderedCollection.size();

            @Override
            public void onCollectionChanged() {
                if (oldSize != orderedCollection.size()) {
                    finalThis.lastLocalActivePhoto = null;
                    oldSize = orderedCollection.size();
                }

                ThreadUtils.runInWorker(new Runnable() {
                    @Override
                    public void run() {
                        updatePreviews();
                    }
                });
            }
        });
    }

    /**
     * Sets or clears the grid focus of highlightedPhoto, but only when the photo is from this
     * device and its collection is the one the current view shows; a photo from another device or
     * another collection changes nothing on screen. Clearing always forgets highlightedPhoto, even
     * when no focus was changed.
     */
    private synchronized void refreshHighlight(boolean isFocused, boolean animate) {
        if(viewManager != null && highlightedPhoto != null) {
            SortedCollection whisperPlayCollection = WhisperPlayController.getCollection(viewManager.getViewDescriptor());
            if(viewManager != null &&
                    highlightedPhoto != null &&
                    isFromThisDevice(highlightedPhoto) &&
                    whisperPlayCollection != null &&
                    highlightedPhoto.photo.collection.equals(whisperPlayCollection)){
                viewManager.setFocused(highlightedPhoto.photo.collectionIndex, isFocused, FocusType.WHISPER_PLAY, animate);
            }
        }

        if (!isFocused) {
            highlightedPhoto = null;
        }
    }

    /**
     * When the id differs from the highlighted photo, the old cell is unfocused first, so at most
     * one grid cell keeps this focus; the same id is just focused again.
     */
    private synchronized void highlight(final AddPhoto photo, final boolean animate) {
        if (highlightedPhoto != null && !highlightedPhoto.photo.getId().equals(photo.getPhoto().getId())) {
            refreshHighlight(false, false);
        }

        highlightedPhoto = photo;
        refreshHighlight(true, animate);
    }

    @Override
    public synchronized void onRotate() {
        if (isConnected) {
            if (activePhoto != null) {
                highlight(activePhoto, true);
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    whisperPlayContainer.getLayoutParams().height = (int) activity.getResources().getDimension( R.dimen.whisperplay_container_height);

                    heroImageContainer.getLayoutParams().width = (int) activity.getResources().getDimension(R.dimen.whisperplay_hero_image_width);
                    heroImageContainer.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.whisperplay_hero_image_height);
                    leftImage.getLayoutParams().height =(int) activity.getResources().getDimension(R.dimen.whisperplay_preview_image_height);
                    leftImage.getLayoutParams().width =(int) activity.getResources().getDimension(R.dimen.whisperplay_preview_image_width);
                    rightImage.getLayoutParams().height = (int) activity.getResources().getDimension( R.dimen.whisperplay_preview_image_height);
                    rightImage.getLayoutParams().width = (int) activity.getResources().getDimension( R.dimen.whisperplay_preview_image_width);

                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)whisperPlayImageContainer.getLayoutParams();
                    param.topMargin = (int) activity.getResources().getDimension( R.dimen.whisperplay_panel_image_spacing_top);
                    param.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
                    param.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;

                    // addView throws when a view already has a parent, so the picker bar and seek
                    // bar are removed from every container that might hold them before being added
                    // again.
                    mediaControllerAnchor.removeView(whisperPlaySeekBar);
                    chromeBreadcrumbOriginalContainer.removeView(devicePickerContainerBar);
                    whisperPlayChromeContainer.removeView(devicePickerContainerBar);
                    whisperPlaySeekBar.setMarginRight(0.0f);
                    whisperPlayContainer.setVisibility(View.VISIBLE);
                    // In full screen the bar's right margin keeps it clear of the soft keys;
                    // otherwise it is flush.
                    float rightMargin = isFullScreenActivity ?
                        activity.getResources().getDimension(R.dimen.SOFT_KEY_SIDE_OFFSET) : 0;

                    if(devicePickerContainerBar != null) {
                        FrameLayout.LayoutParams containerBarLayout = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        containerBarLayout.topMargin = 0;
                        containerBarLayout.rightMargin = isFullScreenActivity ? (int)rightMargin : 0;
                        containerBarLayout.gravity = Gravity.BOTTOM;
                        devicePickerContainerBar.setLayoutParams(containerBarLayout);
                        if(isFullScreenActivity) {
                            devicePickerContainerBar.setBackgroundResource(R.color.transparent);
                        }
                        whisperPlayChromeContainer.addView(devicePickerContainerBar);
                    }
                    mediaControllerAnchor.addView(whisperPlaySeekBar);
                }
            });
        }
    }

    /**
     * Reverse of onRotate's attachment: hides the panel and moves the picker bar back into the
     * gallery chrome. In full screen the bar is pushed below the status bar, kept clear of the
     * soft keys and given a translucent background.
     */
    private void hideWhisperPlayContainer() {
        if(whisperPlayContainer != null) {
            whisperPlayContainer.setVisibility(View.GONE);
        }

        if(devicePickerContainerBar != null) {
            RelativeLayout.LayoutParams containerBarLayout = new RelativeLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            if (isFullScreenActivity) {
                containerBarLayout.topMargin = (int) activity.getResources().getDimension(R.dimen.status_bar_height);
                containerBarLayout.rightMargin = (int) activity.getResources().getDimension(R.dimen.SOFT_KEY_SIDE_OFFSET);
                devicePickerContainerBar.setBackgroundResource(R.color.grey_translucent);
            } else {
                containerBarLayout.rightMargin = 0;
            }

            devicePickerContainerBar.setLayoutParams(containerBarLayout);
            // Removed from both possible parents first, because addView rejects a view that still
            // has a parent.
            chromeBreadcrumbOriginalContainer.removeView(devicePickerContainerBar);
            whisperPlayChromeContainer.removeView(devicePickerContainerBar);
            chromeBreadcrumbOriginalContainer.addView(devicePickerContainerBar);
        }
    }

    /**
     * Hides the panel before a rotation; onRotate shows it again afterwards.
     */
    public void onBeginRotation() {
        hideWhisperPlayContainer();
    }

    @Override
    public void refreshDisplay() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDisplay();
            }
        });
    }

    /**
     * Only photos whose device UUID equals this device's have media that can be loaded locally.
     */
    private boolean isFromThisDevice(AddPhoto photo) {
        return photo.deviceUUID.equals(localDevice.getUuid());
    }

    @Override
    public void setActivePhoto (final AddPhoto photo) {
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                showActivePhoto(photo);
            }
        });
    }

    /**
     * Null is ignored. For a new local photo it records it as lastLocalActivePhoto, highlights it,
     * resets the video state, finds its neighbours in the ordered collection, shows approximate
     * images at once, stamps new version tokens, and then requests exact files outside stateLock.
     * A photo from another device clears the hero image and loads nothing. The same photo again
     * only re-highlights it and refreshes the display.
     */
    private void showActivePhoto(final AddPhoto photo) {
        if (photo == null) {
            return;
        }

        // Filled inside the lock and used after it, so the exact loads start without holding
        // stateLock.
        MediaItem background = null;
        MediaItem left = null;
        MediaItem right = null;
        boolean backgroundLoadedImmediately = false;
        boolean leftLoadedImmediately = false;

        postShowActionText(false);
        final AddPhoto oldActivePhoto = activePhoto;

        synchronized (stateLock) {
            boolean mediaIsAvailable = isFromThisDevice(photo);
            if (mediaIsAvailable) {
                lastLocalActivePhoto = photo;
            }
            highlight(photo, false);

            // The previews only need reloading when a different photo becomes active
            if (oldActivePhoto == null || !photo.equals(oldActivePhoto)) {
                this.left.clear();
                this.right.clear();

                if (mediaIsAvailable) {
                    background = photosLocalFilePathHandler.getMediaItem(photo.photo.collection, photo.photo.collectionIndex);
                    if (background == null) {
                        this.background.clear();
                        GLogger.e(TAG, "Failed to load in hero view - no media item");
                        // Returns before activePhoto and the tokens change, so another
                        // setActivePhoto for this photo tries again.
                        return;
                    }

                    final MediaType mediaType = background.getType();
                    if (mediaType == MediaType.VIDEO) {
                        // A fresh state with position 0, stopped, and the item's duration replaces
                        // the old one only when another photo was active before; for the first
                        // photo the current state, perhaps set earlier through updateVideoState,
                        // is pushed to the seek bar. The duration field is read by casting the
                        // item to VideoSqliteImpl.
                        if (oldActivePhoto != null) {
                            videoState = new VideoState();
                            videoState.seekPosition = 0;
                            videoState.duration = (int) ((VideoSqliteImpl) background).duration;
                            videoState.isPlaying = false;
                        }
                        updateVideoState(videoState.seekPosition, videoState.duration, videoState.isPlaying);
                    }

                    // -1 means no neighbour, which then leaves that side empty.
                    int previousIndex = -1;
                    int nextIndex = -1;
                    if (lastLocalActivePhoto != null) {
                        final int collectionIndex = photo.photo.collectionIndex;
                        previousIndex = orderedCollection.getPrevious(collectionIndex);
                        nextIndex = orderedCollection.getNext(collectionIndex);
                    }

                    if (previousIndex != -1) {
                        left = photosLocalFilePathHandler.getMediaItem(photo.photo.collection, previousIndex);
                    }

                    if (nextIndex != -1) {
                        right = photosLocalFilePathHandler.getMediaItem(photo.photo.collection, nextIndex);
                    }

                    // True only when the 512 file was already on disk, in which case no exact load
                    // is requested. The right side's result is not kept, so the right neighbour
                    // always gets an exact load.
                    backgroundLoadedImmediately = loadApproxPreview(background, this.background);

                    if (left != null) {
                        leftLoadedImmediately = loadApproxPreview(left, this.left);
                    }

                    if (right != null) {
                        loadApproxPreview(right, this.right);
                    }

                    // Shows the approximate images before any exact file arrives.
                    refreshDisplay();
                } else {
                    this.background.clear();
                }

                activePhoto = photo;
                // Both tokens move together, so every exact load started for an earlier photo is
                // dropped. Example: loads started at 1000, a new photo stamps 1500, and each old
                // callback sees 1500 not 1000 and returns.
                previewVersion = SystemClock.uptimeMillis();
                backgroundVersion = previewVersion;
            }
        }

        if (background != null && !backgroundLoadedImmediately) {
            loadExactPreview(background, this.background, backgroundVersion);
        }

        if (left != null && !leftLoadedImmediately) {
            loadExactPreview(left, this.left, previewVersion);
        }

        if (right != null) {
            loadExactPreview(right, this.right, previewVersion);
        }

        refreshDisplay();
    }

    /**
     * Prefers the 512 file and falls back to any cached file. It decodes only when the holder is
     * empty or holds a different path, and leaves the holder unchanged when no file exists.
     * Returns true only for the 512 match; a fallback file, no file, or an exception (logged)
     * gives false, so the caller asks for the exact file. Example: only a thumbnail on disk gives
     * the thumbnail now and false.
     */
    private boolean loadApproxPreview(final MediaItem item, final WhisperPlayPreviewDrawable previewDrawable) {
        try {
            //Check if a suitable image on disk exists
            String path = photosLocalFilePathHandler.getFilePathExactMatch(item, 512);
            boolean matchFound = true;

            if (path == null) {
                matchFound = false;
                //If not it's fine, we'll load whatever we have on disk
                path = photosLocalFilePathHandler.getFilePath(item);
            }

            if (path != null) {
                if (previewDrawable.drawable == null || !previewDrawable.isFileMatch(path)) {
                    final Drawable drawable = BitmapDrawable.createFromPath(path);
                    previewDrawable.setNewDrawable(drawable, path);
                }
            }

            return matchFound;
        } catch (Exception ex) {
            GLogger.e(TAG, "Failed to load in hero view", ex);
        }

        return false;
    }

    /**
     * Fetches the 512 file in the background. The callback takes the instance monitor and drops
     * its result if previewVersion, or backgroundVersion for the background, has moved past the
     * given version, so a slow load cannot overwrite the previews of a newer photo. On failure the
     * approximate image, if any, stays on screen.
     */
    private void loadExactPreview(final MediaItem item, final WhisperPlayPreviewDrawable previewDrawable, final long version) {
        // Same size as the exact lookup in loadApproxPreview.
        final int size = 512;
        GLogger.e(TAG, "Requesting exact match, %s, %d", item.getName(), size);
        photosLocalFilePathHandler.loadContent(item, new ContentLoadCallback() {
            @Override
            public void onContentLoadSuccess() {
                synchronized (TabletWhisperPlayUIHandler.this) {
                    // A newer showActivePhoto, or for a neighbour a newer updatePreviews, has
                    // started since this request, so this file belongs to photos no longer shown.
                    if ((previewDrawable == background ? backgroundVersion : previewVersion) != version) {
                        return;
                    }

                    final String exactPath = photosLocalFilePathHandler.getFilePathExactMatch(item, size);
                    GLogger.e(TAG, "Success: exact match: %s, %d:  %s", item.getName(), size, exactPath);

                    // The load reported success but the exact file is still not found, so the
                    // preview is cleared and its view hides at the next refresh.
                    if (exactPath == null) {
                        previewDrawable.clear();
                        GLogger.e(TAG, "Failed to load in hero view - no file path");
                    } else if (previewDrawable.drawable == null || !previewDrawable.isFileMatch(exactPath)) {
                        final Drawable drawable = BitmapDrawable.createFromPath(exactPath);
                        previewDrawable.setNewDrawable(drawable, exactPath);
                    }

                    refreshDisplay();
                }
            }

            @Override
            public void onContentLoadFailure() {
                //intentionally left blank - cannot do anything
            }
        });
    }

    /**
     * Reloads only the two neighbours, from lastLocalActivePhoto's index in the current ordering;
     * runs on a worker after each collection change. The background holder and backgroundVersion
     * are left alone. Neighbours that now come back as -1 are not loaded, and their holders are
     * not cleared here.
     */
    public void updatePreviews() {
        MediaItem left = null;
        MediaItem right = null;
        boolean isLeftMatch = false;
        boolean isRightMatch = false;

        synchronized (stateLock) {
            int previousIndex = -1;
            int nextIndex = -1;

            if (lastLocalActivePhoto != null) {
                final int collectionIndex = lastLocalActivePhoto.photo.collectionIndex;
                previousIndex = orderedCollection.getPrevious(collectionIndex);
                nextIndex = orderedCollection.getNext(collectionIndex);
            }

            if (previousIndex != -1) {
                left = photosLocalFilePathHandler.getMediaItem(lastLocalActivePhoto.photo.collection, previousIndex);
                isLeftMatch = loadApproxPreview(left, this.left);
            }

            if (nextIndex != -1) {
                right = photosLocalFilePathHandler.getMediaItem(lastLocalActivePhoto.photo.collection, nextIndex);
                isRightMatch = loadApproxPreview(right, this.right);
            }

            // Stamped after the approximate loads, so exact neighbour loads started before this
            // call are dropped while the ones started below are kept.
            previewVersion = SystemClock.uptimeMillis();
        }

        refreshDisplay();

        // Exact loads are requested only where no 512 file was found.
        if (!isLeftMatch && left != null) {
            loadExactPreview(left, this.left, previewVersion);
        }

        if (!isRightMatch && right != null) {
            loadExactPreview(right, this.right, previewVersion);
        }

        if (!isLeftMatch || !isRightMatch) {
            refreshDisplay();
        }
    }

    /**
     * Must run on the UI thread; refreshDisplay posts it there. The seek bar shows only for a
     * video active photo. The toggles are enabled when any of the three views has an image.
     * Example: a photo from another device with no local neighbours hides all three views and
     * disables the toggles.
     */
    public synchronized void updateDisplay() {
        boolean hasImages = false;

        // This MediaType is the services one carried by the photo, not the framework MediaType
        // that showActivePhoto reads from the media item.
        if ((activePhoto != null) && (activePhoto.photo.mediaType == com.amazon.photos.services.MediaType.VIDEO)) {
            whisperPlaySeekBar.show();
            whisperPlaySeekBar.setDuration(videoState.duration);
        } else {
            whisperPlaySeekBar.hide();
        }

        if (background.drawable != null) {
            heroImage.setImageDrawable(background.drawable);
            heroImage.setVisibility(View.VISIBLE);
            hasImages = true;
        } else {
            heroImage.setVisibility(View.GONE);
        }

        if (left.drawable != null) {
            leftImage.setImageDrawable(left.drawable);
            leftImage.setVisibility(View.VISIBLE);
            hasImages = true;
        } else {
            leftImage.setVisibility(View.GONE);
        }

        if (right.drawable != null) {
            rightImage.setImageDrawable(right.drawable);
            rightImage.setVisibility(View.VISIBLE);
            hasImages = true;
        } else {
            rightImage.setVisibility(View.GONE);
        }


        slideshow.setEnabled(hasImages);
        shuffle.setEnabled(hasImages);
        repeat.setEnabled(hasImages);
    }

    @Override
    public void showLoadingIndicator() {
        progressSpinner.post(new Runnable() {
            @Override
            public void run() {
                progressSpinner.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideLoadingIndicator() {
        progressSpinner.post(new Runnable() {
            @Override
            public void run() {
                progressSpinner.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setOnClickVideoPlayPauseListener(final WhisperPlayUIHandler.PlayPauseVideoListener playPauseVideoListener) {
        whisperPlaySeekBar.setOnClickPlayPauseListener(new WhisperPlaySeekBar.OnClickPlayPauseListener() {
            @Override
            public void play() {
                playPauseVideoListener.play();
            }

            @Override
            public void pause() {
                playPauseVideoListener.pause();
            }
        });
    }

    @Override
    public void setOnSeekVideoStoppedListener(final WhisperPlayUIHandler.SeekStoppedListener seekStoppedListener) {
        whisperPlaySeekBar.setOnStopTrackingTouchListener(new WhisperPlaySeekBar.OnStopTrackingTouchListener() {
            @Override
            public void notify(final SeekBar seekBar) {
                seekStoppedListener.onSeekStopped(seekBar.getProgress());
            }
        });
    }

    @Override
    public void setMoveToPreviousClickListener(final WhisperPlayUIHandler.ClientCommandInterface clientCommand) {
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(left.drawable != null) {
                    clientCommand.onClick();
                }
            }
        });
    }

    @Override
    public void setMoveToNextClickListener(final WhisperPlayUIHandler.ClientCommandInterface clientCommand) {
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(right.drawable != null) {
                    clientCommand.onClick();
                }
            }
        });
    }

    @Override
    public synchronized VideoState getVideoState() {
        return videoState;
    }

    @Override
    public void setOnShuffleClickedListener(final WhisperPlayUIHandler.ToggleListener toggleListener) {
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (TabletWhisperPlayUIHandler.this) {
                    isShuffleActive = !isShuffleActive;
                    if (isShuffleActive) {
                        shuffle.setImageResource(R.drawable.wp_shuffle_active_selector);
                    } else {
                        shuffle.setImageResource(R.drawable.wp_shuffle_selector);
                    }
                }
                left.clear();
                right.clear();

                toggleListener.toggled(isShuffleActive);

                if (whisperPlayProfiler != null) {
                    whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPShuffleTapped);
                }
            }
        });
    }

    @Override
    public void setOnSlideshowClickedListener(final WhisperPlayUIHandler.ToggleListener toggleListener) {
        onSlideshowListener = toggleListener;

        slideshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (TabletWhisperPlayUIHandler.this) {
                    isSlideshowActive = !isSlideshowActive;
                    if (isSlideshowActive) {
                        slideshow.setImageResource(R.drawable.wp_slideshow_pause_selector);
                    } else {
                        slideshow.setImageResource(R.drawable.wp_slideshow_play_selector);
                    }
                }

                toggleListener.toggled(isSlideshowActive);

                if (whisperPlayProfiler != null) {
                    if (isSlideshowActive) {
                        whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPSlideshowStarted);
                    } else {
                        whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPSlideshowPaused);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void setRepeat(boolean repeat) {
        isRepeatActive = repeat;
        if(isRepeatActive) {
            this.repeat.setImageResource(R.drawable.wp_repeat_active_selector);
        } else {
            this.repeat.setImageResource(R.drawable.wp_repeat_selector);
        }

        if (onRepeatListener != null) {
            onRepeatListener.toggled(repeat);
        }
    }

    @Override
    public synchronized void setSlideshow(final boolean isSlideshowActive, boolean triggerListener) {
        this.isSlideshowActive = isSlideshowActive;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (TabletWhisperPlayUIHandler.this) {
                    if (isSlideshowActive) {
                        slideshow.setImageResource(R.drawable.wp_slideshow_pause_selector);
                    } else {
                        slideshow.setImageResource(R.drawable.wp_slideshow_play_selector);
                    }
                }
            }
        });

        if (triggerListener && onSlideshowListener != null) {
            onSlideshowListener.toggled(isSlideshowActive);
        }
    }

    @Override
    public void setOnRepeatClickedListener(final WhisperPlayUIHandler.ToggleListener toggleListener) {
        onRepeatListener = toggleListener;
        this.repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (TabletWhisperPlayUIHandler.this) {
                    isRepeatActive = !isRepeatActive;
                    if (isRepeatActive) {
                        repeat.setImageResource(R.drawable.wp_repeat_active_selector);
                    } else {
                        repeat.setImageResource(R.drawable.wp_repeat_selector);
                    }
                }

                toggleListener.toggled(isRepeatActive);

                if (whisperPlayProfiler != null) {
                    whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPLoopTapped);
                }
            }
        });
    }

    @Override
    public synchronized void updateVideoState(final int seekPosition, final int duration, final boolean isPlaying) {
        videoState.seekPosition = seekPosition;
        videoState.duration = duration;
        videoState.isPlaying = isPlaying;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whisperPlaySeekBar.setDuration(duration);
                whisperPlaySeekBar.setSeekPos(seekPosition);
                whisperPlaySeekBar.setIsPlaying(isPlaying);
            }
        });
    }

    @Override
    public synchronized void updateVideoState(final boolean isPlaying) {
        this.videoState.isPlaying = isPlaying;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whisperPlaySeekBar.setIsPlaying(isPlaying);
            }
        });
    }

    @Override
    public synchronized void updateSeekPosition(final int position) {
        videoState.seekPosition = position;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whisperPlaySeekBar.setSeekPos(position);
            }
        });
    }

    /**
     * Optional; the click handlers skip metrics while it is null.
     */
    public void setWhisperPlayProfiler(WhisperPlayMetrics whisperPlayProfiler) {
        this.whisperPlayProfiler = whisperPlayProfiler;
    }
}
