package com.amazon.photos.display.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.model.Album;
import com.amazon.photos.tween.FadeTweenListener;
import com.amazon.photos.tween.Tweener;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Chrome Menu that displays basic information on the applicaton and allows the user to perform some basic actions
 * based on the State of the application
 */
public class BreadCrumbBar extends PhotoChrome {
    private static final String TAG = "BreadCrumbBar";

    /** Padding from the end of breadcrumb bar to the album name */
    private static final int PADDING = 175;

    @NonNull
    private final Activity context;

    //Text Box
    @NonNull
    private final TextView appName;

    @NonNull
    private final TextView albumName;

    @NonNull
    private final TextView photoIndex;

    private final Tweener indexFadeTweener;

    /**
     * Sets up a breadcrumb bar style menu.
     * @param associatedActivity
     * @param stateManager
     * @param relativeLayout
     */
    public BreadCrumbBar(Activity associatedActivity, @NonNull final StateManager stateManager,
                         @NonNull final ViewGroup relativeLayout) {
        super(associatedActivity, (ViewGroup) relativeLayout.findViewById(R.id.chrome_breadcrumb_bar), stateManager);

        this.context = associatedActivity;

        this.appName = (TextView) this.view.findViewById(R.id.breadcrumb_app_title);
        this.albumName = (TextView) this.view.findViewById(R.id.breadcrumb_album_name);
        this.photoIndex = (TextView) this.view.findViewById(R.id.breadcrumb_photo_counter);

        // if this isn't deferred, the configuration might not be set, so we should wait until the menu is posted
        // to update some items bsed on the configuration
        relativeLayout.post(new Runnable() {
            @Override
            public void run() {
                appName.setText(stateManager.getConfiguration().getBreadcrumbTitle());
                albumName.setVisibility(stateManager.getConfiguration().hasBreadcrumbAlbumName() ? View.VISIBLE : View.GONE);
            }
        });
        // The counter has its own tweener so it can fade independently of the whole bar, which
        // uses fadeTweener.
        this.indexFadeTweener = new Tweener(new FadeTweenListener(photoIndex));
    }

    /**
     * Fires when the application changed state.
     * In this case, we need to update the state of the UI.
     * @param state
     */
    @Override
    public void onStateChanged(@NonNull final ViewState state) {
        Log.d(TAG, "onStateChanged to %s", state);
        updateUI(state);
    }

    @Override
    public void onFocussedPhotoIndexChanged(final int currentIndex, ViewState state) {
        // Counter updates are dropped entirely in view modes whose configuration hides the index.
        if (stateManager.getConfiguration().showBreadcrumbIndex(state.getViewMode())) {
            Log.d(TAG, "onFocussedPhotoIndexChanged() index:%s", currentIndex);

            // currentIndex is zero-based, so the first of 12 photos reads as 1 of 12. The total is
            // read from the state manager at this moment.
            final String photoIndexString = context.getResources().getString(
                    R.string.adrive_photosclient_fire_breadcrumb_photo_counter,
                    Integer.valueOf(currentIndex + 1), Integer.valueOf(stateManager.getTotalPhotos()));

            photoIndex.post(new Runnable() {
                @Override
                public void run() {
                    photoIndex.setText(photoIndexString);
                    ViewHelper.fadeInView(photoIndex, indexFadeTweener);

                    // A shown counter switches the album name to the bright color and shrinks its
                    // allowed width to make room for the counter.
                    final int albumNameColor = context.getResources().getColor(
                            android.R.color.system_surface_bright_light);

                    albumName.setTextColor(albumNameColor);
                    updateAlbumNameWidth();
                }
            });
        }
    }

    /**
     * Updates the user interface base off the application state.
     *
     * @param state
     */
    @Override
    protected void updateUI(@NonNull ViewState state) {
        Log.d(TAG, "updateBreadCrumb: state=%s", state);
        // Fade out first. The bar stays hidden unless the branch below fades it back in, and that
        // fade-in is skipped in super full screen mode.
        ViewHelper.fadeOutView(this.view, this.fadeTweener);

        final ViewMode currentViewMode = state.getViewMode();

        // Cover view and selection mode hide both the bar and the counter.
        if (currentViewMode == ViewMode.ALBUM_COVER_VIEW || state.isInSelectionMode()) {
            ViewHelper.fadeOutView(this.photoIndex, this.indexFadeTweener);
            ViewHelper.fadeOutView(this.view, this.fadeTweener);
        } else {
            if (!this.stateManager.isInSuperFullScreenMode()) {
                ViewHelper.fadeInView(this.view, this.fadeTweener);
            }
            // The album is looked up in the metadata database of the current data source. A null
            // album leaves the previous name, color and width in place.
            final Album album = GlobalScope.getInstance()
                    .createMetadataDB(stateManager.getDataSource()).getAlbum(state.getAlbumId());
            if (album != null) {
                // This local shadows the albumName field. The field is the TextView that
                // updateAlbumName writes to.
                String albumName = album.getDisplayName();
                // Album view uses the container-high color. Other modes use the bright color, the
                // same one set when the counter changes.
                final int albumNameColor = context.getResources().getColor((currentViewMode == ViewMode.ALBUM_VIEW) ?
                    android.R.color.system_surface_container_high_light : android.R.color.system_surface_bright_light);
                updateAlbumName(albumName, albumNameColor);
                updateAlbumNameWidth();
            }
            if (!this.stateManager.getConfiguration().showBreadcrumbIndex(state.getViewMode())) {
                ViewHelper.fadeOutView(this.photoIndex, this.indexFadeTweener);
            }
        }
    }

    /**
     * Sets the album name's text and color on the UI thread.
     *
     * @param name
     * @param color
     */
    private void updateAlbumName(final String name, final int color) {
        this.albumName.post(new Runnable() {
            @Override
            public void run() {
                albumName.setText(name);
                albumName.setTextColor(color);
            }
        });
    }

    /**
     * Sets the album name's max width to the left over screen space after the app name and photo index are placed.
     */
    private void updateAlbumNameWidth() {
        this.albumName.post(new Runnable() {
            @Override
            public void run() {
                // Album name gets whatever width is left after the app name, the photo counter, a
                // status-bar-height margin and PADDING. With a 1280 px screen, a 300 px app name,
                // a 120 px counter and a 25 px status bar: 1280 - 300 - 120 - 25 - 175 = 660 px.
                // Widths are read when this runs, so a view not yet laid out counts as 0.
                albumName.setMaxWidth(DisplayMetrics.getScreenWidthPX()
                        - appName.getWidth()
                        - photoIndex.getWidth()
                        - DisplayMetrics.getStatusBarHeight()
                        - PADDING);
                albumName.invalidate();

                // The app name is capped too, but only when the configuration asks for it. Its own
                // width is not subtracted here.
                if (stateManager.getConfiguration().checkAppNameWidth()) {
                    appName.setMaxWidth(DisplayMetrics.getScreenWidthPX()
                            - photoIndex.getWidth()
                            - DisplayMetrics.getStatusBarHeight()//just for safety
                            - PADDING);
                    appName.invalidate();
                }
            }
        });
    }

    @Override
    public void onDeviceRotation() {
        // Screen width changes on rotation, so the max widths are recomputed.
        updateAlbumNameWidth();
    }

    @Override
    public void onFullScreenStateChange(boolean inFullScreen) {
        final ViewState currentState = this.stateManager.getCurrentState();
        final ViewMode currentViewMode = currentState.getViewMode();

        Log.d(TAG, "onFullScreenStateChange: Current View Mode: %s, inFullScreen: %s", currentViewMode, inFullScreen);
        if (currentViewMode != ViewMode.ALBUM_COVER_VIEW) {
            if (inFullScreen) {
                // Hide all breadCrumbs in fullScreen mode
                ViewHelper.fadeOutView(this.view, this.fadeTweener);
            } else {
                // Show breadCrumbs if not in fullscreen mode
                ViewHelper.fadeInView(this.view, this.fadeTweener);
            }
        } else {
            // Album cover view never shows the breadcrumb bar.
            ViewHelper.fadeOutView(this.view, this.fadeTweener);
        }
    }

}
