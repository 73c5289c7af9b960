/*
 * Decides when to show the empty-view text and shows or hides it through runnables posted to a UI
 * handler. Setup takes both attach methods: the first binds the TextView, texts and handler, the
 * second fetches the view manager, and onViewStateChange and restore act only once both have run.
 * On a ready view state it checks whether the manager's collection has items, maps the descriptor
 * to a content mode, and shows that mode's text at once or hides it. The mode is kept in a
 * volatile field that the show runnable reads when it runs, so a later show or hide wins over an
 * earlier one.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.GalleryActivity;
import com.amazon.gallery.framework.kindle.ftue.AddPhotosManager;
import com.amazon.gallery.framework.kindle.ftue.ShowOverlayListener;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.http.rest.account.Endpoint;

/**
 * The text over an empty view that says it is empty and how to add photos; tapping it opens the
 * add-photos page. The add-photos manager gives it its view and texts; a screen with a view
 * manager attaches it as a listener, and it then follows the view's content.
 */
public final class NoContentOverlayImpl extends NoOpViewStateListener implements NoContentOverlay {
    private final AddPhotosManager addPhotosManager;
    private TextView overlayView;
    private NoContentOverlayStringParams strings;
    private Handler handler;
    private ViewManager viewManager;
    /**
     * When set, tapping the overlay does nothing, so a picker screen can't leave for the
     * add-photos page.
     */
    private boolean pickerMode = false;
    private Endpoint.Marketplace marketplace;
    /**
     * Written by show and hide and read by showRunnable on the handler's thread; null means
     * nothing should be shown.
     */
    private volatile ContentMode mode;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            final ContentMode shown = mode;
            // Covers a show that runs after detach cleared the view or after hide cleared the
            // mode.
            if (overlayView != null && shown != null) {
                overlayView.setText(getText(shown));
                overlayView.setVisibility(View.VISIBLE);
            }
        }
    };

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (overlayView != null) {
                overlayView.setVisibility(View.GONE);
            }
        }
    };

    public NoContentOverlayImpl(final AddPhotosManager addPhotosManager) {
        this.addPhotosManager = addPhotosManager;
    }

    /**
     * Binds the overlay's view and texts; the handler must run on the UI thread.
     */
    public void attach(final BeanAwareActivity activity, final View overlayView, final NoContentOverlayStringParams strings,
                       final Handler handler, final LeftNavController leftNavController, final ShowOverlayListener showOverlayListener) {
        this.overlayView = (TextView) overlayView;
        this.strings = strings;
        this.handler = handler;
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!pickerMode) {
                    // Opens the page in single mode for the mobile screen; the activity, nav
                    // controller and overlay listener passed to attach are not kept.
                    addPhotosManager.openPage(GalleryActivity.Screen.MOBILE, AddPhotosManager.Mode.SINGLE);
                }
            }
        });
    }

    @Override
    public void attach(final BeanAwareActivity activity, final Handler handler, final LeftNavController leftNavController,
                       final ShowOverlayListener showOverlayListener, final Class onCloudTab) {
        // Only the view manager is taken from the activity; the other arguments go unused.
        this.viewManager = activity.getBean(Keys.VIEW_MANAGER);
    }

    @Override
    public void detach() {
        if (handler != null) {
            // Drops any pending show so it can't appear after detach; the view reference is then
            // cleared.
            handler.removeCallbacks(showRunnable);
            handler.post(hideRunnable);
        }
        overlayView = null;
    }

    @Override
    public void detachViewManager() {
        viewManager = null;
    }

    @Override
    public boolean isShowingNoContentMode() {
        // Reads the view's visibility, so it reflects what has already run on the handler, not
        // what is pending.
        return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the overlay for the mode after the delay, in ms.
     */
    @Override
    public void showNoContentMode(final long delayMs, final ContentMode mode) {
        this.mode = mode;
        // Replaces any pending show, so only the last delay and mode apply; the handler must
        // already be set by the view-binding attach.
        handler.removeCallbacks(showRunnable);
        handler.postDelayed(showRunnable, delayMs);
    }

    @Override
    public void hide() {
        // Clearing the mode also makes a show runnable that runs after this do nothing.
        mode = null;
        if (handler != null) {
            handler.removeCallbacks(showRunnable);
            handler.post(hideRunnable);
        }
    }

    /**
     * Shows the overlay again after a page covered it, if the view is still empty.
     */
    public void restore() {
        final ViewManager manager = viewManager;
        // Does nothing before the view manager is attached or while it has no descriptor.
        if (manager != null && manager.getViewDescriptor() != null) {
            update(manager, manager.getViewDescriptor());
        }
    }

    @Override
    public void onViewStateChange(final ViewDescriptor viewDescriptor, final boolean ready) {
        final ViewManager manager = viewManager;
        // Ignores states that aren't ready, and calls made before both attach methods have run.
        if (ready && manager != null && handler != null) {
            update(manager, viewDescriptor);
        }
    }

    private void update(final ViewManager manager, final ViewDescriptor viewDescriptor) {
        final MediaItemCollection collection = manager.getMediaItemCollection();
        // A null and an empty collection both count as empty; the text then shows with no delay.
        if (collection == null || collection.getMediaItems().isEmpty()) {
            showNoContentMode(0, getContentMode(viewDescriptor));
        } else {
            hide();
        }
    }

    private static ContentMode getContentMode(final ViewDescriptor viewDescriptor) {
        // Example: a media property view of CAMERA gives CAMERA and any other property DEVICE; a
        // VIDEO media type view gives VIDEOS and any other type ALL; a tag view gives CLOUD, and
        // every other collection type ALL.
        switch (viewDescriptor.collectionType) {
            case MEDIA_PROPERTY:
                return viewDescriptor.mediaProperty == CommonMediaProperty.CAMERA ? ContentMode.CAMERA : ContentMode.DEVICE;
            case MEDIA_TYPE:
                return viewDescriptor.mediaType == MediaType.VIDEO ? ContentMode.VIDEOS : ContentMode.ALL;
            case TAG:
                return ContentMode.CLOUD;
            default:
                return ContentMode.ALL;
        }
    }

    private String getText(final ContentMode mode) {
        switch (mode) {
            case CAMERA:
                return strings.emptyCameraLabel;
            case DEVICE:
                return strings.addPhotosDevice;
            case VIDEOS:
                return strings.addPhotosVideoLibrary;
            case CLOUD:
                // The cloud and library texts stack a label above an add-photos line; the other
                // modes use one string.
                return strings.emptyCloudLabel + "\n" + strings.addPhotosCloud;
            default:
                return strings.emptyLibraryLabel + "\n" + strings.addPhotosLibrary;
        }
    }

    public void setPickerMode(final boolean pickerMode) {
        this.pickerMode = pickerMode;
    }

    public Endpoint.Marketplace getMarketplace() {
        return marketplace;
    }

    public void setMarketplace(final Endpoint.Marketplace marketplace) {
        this.marketplace = marketplace;
    }
}
