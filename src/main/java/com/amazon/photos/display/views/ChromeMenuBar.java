/*
 * Builds and owns the chrome bars laid over the photo layout, and turns view-mode and full-screen
 * changes into window full-screen settings and spacer heights. The constructor stores the chrome
 * height in DisplayMetrics, then inflate creates the bars (the cloud/device bar and soft key bar
 * always, the rest only when the configuration enables them), and inflate ends by registering them
 * with the StateManager. Later state, rotation and setup events all go through updateUI, which
 * either runs the full-screen logic for album cover view or only resizes the bottom spacer. Spacer
 * heights are applied later through a Handler rather than immediately.
 */
package com.amazon.photos.display.views;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.photos.R;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.configuration.AbstractConfiguration;
import com.amazon.photos.display.state.StateChangeListener;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The Class that is the manager of all of the the Chrome Menu Bars
 */
public class ChromeMenuBar implements StateChangeListener {

    private final Activity activity;

    private final StateManager stateManager;

    @CheckForNull
    private CloudDeviceBar cloudDeviceBar;

    private final RelativeLayout layout;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this object; both spacer setters rely on it.
     */
    @NonNull
    private final Handler handler;

    @CheckForNull
    private BreadCrumbBar breadCrumb;

    @CheckForNull
    private Banner banner;

    @CheckForNull
    private SplashScreen splashScreen;

    @CheckForNull
    private SoftKeyBar softKeyBar;

    @CheckForNull
    private ActivityIndicator activityIndicator;

    @CheckForNull
    private ShareEditBar shareEditBar;

    private final AbstractConfiguration configuration;

    /**
     * Sets up the chrome menu bars for the given layout.
     *
     * @param stateManager
     * @param activity
     * @param layout
     * @param configuration
     */
    public ChromeMenuBar(@NonNull final StateManager stateManager, final Activity activity, final RelativeLayout layout, final AbstractConfiguration configuration) {
        this.activity = activity;
        this.handler = new Handler();
        this.layout = layout;
        this.stateManager = stateManager;
        this.configuration = configuration;
        // The dimension resource is in pixels and is truncated to an int, then recorded before any
        // child bar is constructed.
        int chromeHeight = (int) activity.getResources().getDimension(R.dimen.CHROME_HEIGHT);
        DisplayMetrics.setChromeHeight(chromeHeight);
        // inflate must run before attachListeners, which it calls itself, so that the optional bar
        // fields are already set when they are registered.
        inflate();
        attachUI();
    }

    /**
     * @return the splashscreen for the application
     */
    @CheckForNull
    public SplashScreen getSplashScreen() {
        return this.splashScreen;
    }

    @CheckForNull
    public ActivityIndicator getActivityIndicator() {
        return this.activityIndicator;
    }

    /**
     * Updates the applications UI
     *
     * @param currentState
     */
    public void updateUI(@NonNull ViewState currentState) {
        final ViewMode viewMode = currentState.getViewMode();
        if (viewMode == ViewMode.ALBUM_COVER_VIEW) {
            // Album cover view always leaves full screen here; this call also resets the bottom
            // spacer through its last step.
            onFullScreenStateChange(viewMode, false);
        } else {
            // Outside album cover view, only the bottom spacer changes, following super
            // full-screen mode rather than the normal full-screen flag.
            updateBottomSpacerHeight(this.stateManager.isInSuperFullScreenMode());
        }
    }

    private void attachUI() {
        // Returning true marks every touch that reaches the layout itself as handled, so those
        // touches do not go on to its parent views.
        this.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                return true;
            }
        });
    }

    private final void inflate() {
        // Built unconditionally, unlike the bars below, because initializeStateChangeListeners
        // always receives it and the soft key bar.
        this.cloudDeviceBar = new CloudDeviceBar(this.stateManager, this.activity, this.layout);

        if (this.configuration.hasBreadcrumbBar()) {
            this.breadCrumb = new BreadCrumbBar(this.activity, this.stateManager, this.layout);
        }

        if (this.configuration.hasBanner()) {
            this.banner = new Banner(this.activity, this.stateManager, this.layout);
        }

        if (this.configuration.hasSplashScreen()) {
            this.splashScreen = new SplashScreen(this.activity, this.stateManager, this.layout);
        }

        this.softKeyBar = new SoftKeyBar(this.activity, this.stateManager);

        if (this.configuration.hasActivityIndicator()) {
            this.activityIndicator = new ActivityIndicator(this.activity, this.stateManager, this.layout);

            // The custom text color is applied only when an activity indicator exists, so a custom
            // color with no indicator has no effect.
            if (this.configuration.hasCustomActivityIndicatorTextColor()) {
                this.activityIndicator.setIndicatorTextColor(this.configuration.getCustomActivityIndicatorTextColor());
            }
        }

        if (this.configuration.hasShareEditBar()) {
            this.shareEditBar = new ShareEditBar(this.activity, this.stateManager, this.layout);
        }

        attachListeners();
    }

    /**
     * @return the height of chrome bar
     */
    public int getMeasuredHeight() {
        // Reports the whole layout's measured height, which stays 0 until the layout has been
        // through a measure pass.
        return this.layout.getMeasuredHeight();
    }

    /**
     * Fires when the state of the application changes
     *
     * @param state
     */
    @Override
    public void onStateChanged(@NonNull final ViewState state) {
        updateUI(state);
    }

    /**
     * Sets the top spacer, that accounts for the breadCrumbs and banner, to the window
     *
     * @param height
     */
    public void setTopSpacerHeight(final int height) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The spacer is looked up when the posted task runs, not when it is queued, so a
                // later call always wins if several are queued in order.
                final View chromeSpacer = layout.findViewById(R.id.chrome_top_spacer);
                ViewHelper.updateViewHeight(chromeSpacer, height);
            }
        });
    }

    /**
     * Sets the bottom spacer, that accounts for the applications soft key bar, to the window
     *
     * @param height
     */
    public void setBottomSpacerHeight(final int height) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                final View chromeSpacer = layout.findViewById(R.id.chrome_bottom_spacer);
                ViewHelper.updateViewHeight(chromeSpacer, height);
            }
        });
    }

    /**
     * Fires when the device is rotated
     */
    @Override
    public void onDeviceRotation() {
        // Replays the current state so the bottom spacer is recomputed for the new orientation.
        ViewState currentState = this.stateManager.getCurrentState();
        // This will trigger the right onFullScreenStateChange
        onStateChanged(currentState);
    }

    private void updateBottomSpacerHeight(boolean inFullScreen) {
        // Example: in portrait and not full screen the spacer takes the soft key bar size;
        // landscape, or any full-screen state, gives 0.
        if (DisplayMetrics.getOrientation() == DisplayMetrics.Orientation.PORTRAIT && !inFullScreen) {
            setBottomSpacerHeight(DisplayMetrics.getSoftKeyBarSize());
        } else {
            setBottomSpacerHeight(0);
        }
    }

    @Override
    public void onItemSelected() {
    }

    @Override
    public void onSyncComplete() {
    }

    /**
     * Update full screen state change.
     */
    @Override
    public void onFullScreenStateChange(boolean inFullScreen) {
        onFullScreenStateChange(this.stateManager.getCurrentState().getViewMode(), inFullScreen);
    }

    @Override
    public void onFullScreenStateChange(ViewState nextState, boolean inFullScreen) {
        onFullScreenStateChange(nextState.getViewMode(), inFullScreen);
    }

    /**
     * Update full screen state change.
     *
     * @param nextViewMode
     * @param inFullScreen
     */
    public void onFullScreenStateChange(ViewMode nextViewMode, boolean inFullScreen) {
        // Album cover view in full screen matches no branch, so the window is left as it is and
        // only the bottom spacer is updated.
        if (nextViewMode == ViewMode.ALBUM_COVER_VIEW && !inFullScreen) {
            ViewHelper.setFullScreenState(this.layout, this.activity.getWindow(), false, this.activity, true);
        } else if (nextViewMode == ViewMode.SINGLE_VIEW || nextViewMode == ViewMode.ZOOM_VIEW) {
            if (inFullScreen) {
                ViewHelper.setFullScreenState(this.layout, this.activity.getWindow(), true, this.activity, false);
            } else {
                ViewHelper.setFullScreenState(this.layout, this.activity.getWindow(), false, this.activity, false);
            }
        } else if (nextViewMode != ViewMode.ALBUM_COVER_VIEW) {
            if (inFullScreen) {
                ViewHelper.setFullScreenState(this.layout, this.activity.getWindow(), true, this.activity, true);
            } else {
                ViewHelper.setFullScreenState(this.layout, this.activity.getWindow(), false, this.activity, true);
            }
        }

        // Runs on every path, including the album-cover-in-full-screen case that skips the window
        // update.
        updateBottomSpacerHeight(inFullScreen);
    }

    /**
     * Fires when the setup has been completed
     */
    @Override
    public void onSetup() {
        updateUI(this.stateManager.getCurrentState());
    }

    /**
     * Attaches all child Chrome items
     */
    public void attachListeners() {
        // The optional bars below are registered only when both the configuration enables them and
        // they were built.
        this.stateManager.initializeStateChangeListeners(this, cloudDeviceBar, softKeyBar);

        if (this.configuration.hasBreadcrumbBar() && this.breadCrumb != null) {
            this.stateManager.addStateChangeListener(this.breadCrumb);
        }

        if (this.configuration.hasBanner() && this.banner != null) {
            this.stateManager.addStateChangeListener(this.banner);
        }

        if (this.configuration.hasSplashScreen() && this.splashScreen != null) {
            this.stateManager.addStateChangeListener(this.splashScreen);
        }

        if (this.configuration.hasActivityIndicator() && this.activityIndicator != null) {
            this.stateManager.addStateChangeListener(this.activityIndicator);
        }

        if (this.configuration.hasShareEditBar() && this.shareEditBar != null) {
            this.stateManager.addStateChangeListener(this.shareEditBar);
        }
    }

    @Override
    public void onFocussedPhotoIndexChanged(final int focussedPhotoIndex, ViewState state) {

    }
}
