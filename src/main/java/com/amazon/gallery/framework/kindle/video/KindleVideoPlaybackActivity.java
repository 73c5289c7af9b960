/*
 * Plays video for the Kindle gallery, adding screen mode, softkey bar and launch metrics handling
 * on top of the base playback activity. onCreate injects dependencies first, then runs the base
 * setup, then registers this activity as the controller's visibility and back-key listener.
 * Controller visibility drives the screen mode: hide switches to super full screen, while show and
 * playback completion return to normal. The softkey bar and the controller's padding are rebuilt
 * in onCreate and again on every configuration change, because the padding depends on orientation.
 */
package com.amazon.gallery.framework.kindle.video;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.di.BeanAwareApplication;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.gallery.video.GalleryMediaController;
import com.amazon.gallery.framework.gallery.video.GalleryVideoPlaybackActivity;
import com.amazon.gallery.framework.kindle.EmptyBeanFactory;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.LaunchSourceMetrics;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyBarManager;
import com.amazon.gallery.framework.kindle.amazon.KindleFrameworkDependencyInjector;
import com.amazon.gallery.framework.kindle.amazon.ScreenModeManager;
import com.amazon.gallery.framework.kindle.amazon.SoftkeyBarManagerFactory;
import com.amazon.gallery.framework.kindle.util.KindleSearch;
import com.amazon.gallery.framework.network.http.rest.RestClient;

import javax.inject.Inject;

public class KindleVideoPlaybackActivity extends GalleryVideoPlaybackActivity implements GalleryMediaController.OnBackKeyPressedListener,
        GalleryMediaController.OnVisibilityChangeListener {

    @Inject
    private ScreenModeManager screenModeManager;

    @Inject
    private SoftkeyBarManagerFactory softkeyBarManagerFactory;

    /**
     * Supplies the controller returned by createController; it is set only by the injection at the
     * start of onCreate.
     */
    @Inject
    protected GalleryMediaControllerFactory controllerFactory;

    // Default constructor, backed by an empty bean factory
    public KindleVideoPlaybackActivity() {
        super(new EmptyBeanFactory());
    }

    public KindleVideoPlaybackActivity(final BeanFactory beanFactory) {
        super(beanFactory);
    }

    @Override
    protected final RestClient getRestClient() {
        return getApplicationBean(Keys.REST_CLIENT);
    }


    @Override
    protected final Profiler getProfiler() {
        // Assumes the application is a BeanAwareApplication; unlike onCreate, this path casts
        // without checking the type first.
        return ((BeanAwareApplication) getApplication()).getBeanFactory().getBean(Keys.PROFILER);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Injection must run before super.onCreate and before createController, which dereferences
        // controllerFactory; the two injected managers are also used below.
        KindleFrameworkDependencyInjector.inject(this);

        super.onCreate(savedInstanceState);

        // The controller is dereferenced here, so it must already exist once super.onCreate
        // returns.
        controller.addOnVisibilityChangeListener(KindleVideoPlaybackActivity.this);
        controller.addBackKeyPressedListener(KindleVideoPlaybackActivity.this);

        screenModeManager.init(this);
        resetSoftkeyBar();
        resetMediaControllerPadding();

        // Launch metrics are recorded only when the application can supply beans; otherwise this
        // step is skipped.
        if ( getApplication() instanceof BeanAwareApplication) {

            final LaunchSourceMetrics launchSourceMetrics = ((BeanAwareApplication) getApplication()).getBeanFactory().
                    getBean(Keys.LAUNCH_SOURCE_PROFILER);

            // Counts a video-play launch only for intents without the LAUNCHED_FROM_APP extra,
            // which are launches from outside this app.
            if (!isLaunchedByUs()) {
                launchSourceMetrics.trackEvent(LaunchSourceMetrics.MetricsEvent.VideoPlayMode);
            }
        }

        // Leaves the activity in normal screen mode, the same mode that show uses.
        screenModeManager.setScreenMode(ScreenModeManager.ScreenMode.NORMAL, this);
    }

    @Override
    protected GalleryMediaController createController() {
        return controllerFactory.createController(this);
    }

    /**
     * Clears every softkey and adds back only softkey 5. This runs again on each configuration
     * change, so the bar is rebuilt after rotation.
     */
    private void resetSoftkeyBar() {
        final GallerySoftkeyBarManager softkeyBarManager = softkeyBarManagerFactory.getSoftkeyBarManager(this);
        softkeyBarManager.getSoftkeyBar().removeAll();
        softkeyBarManager.getSoftkeyBar().addSoftkey(5);
    }

    private void resetMediaControllerPadding() {
        // The controller must be a View, or this cast throws.
        final View toPadMediaController = (View) controller;
        float softkeyBarHeight = softkeyBarManagerFactory.getSoftkeyBarManager(this).getHeight(this.getApplicationContext());
        // The cast truncates the height, so 48.7 becomes 48 pixels of right padding in landscape.
        int paddingInPixel = (int) softkeyBarHeight;
        // Portrait clears all padding and landscape reserves room on the right for the softkey
        // bar. Any other orientation leaves the current padding unchanged.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                toPadMediaController.setPadding(0, 0, 0, 0);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                toPadMediaController.setPadding(0, 0, paddingInPixel, 0);
                break;
            default:
                break;
        }
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetSoftkeyBar();
        resetMediaControllerPadding();
    }

    @Override
    public void hide() {
        screenModeManager.setScreenMode(ScreenModeManager.ScreenMode.SUPER_FULL_SCREEN, this);
    }

    @Override
    public void show() {
        screenModeManager.setScreenMode(ScreenModeManager.ScreenMode.NORMAL, this);

    }

    /**
     * Does nothing; screen mode changes are made only in hide, show, onCreate and onCompletion.
     */
    @Override
    public void onHideController() {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);

        // After playback ends, the activity returns to normal mode and shows the controller. It
        // then asks the video view to lay out again for the changed screen mode.
        screenModeManager.setScreenMode(ScreenModeManager.ScreenMode.NORMAL, this);
        controller.show(0);
        videoView.requestLayout();
    }


    @Override
    public final boolean onBackKeyPressed() {
        // Returning true reports the back key as consumed after the activity is finished.
        finish();
        return true;
    }

    protected final boolean isLaunchedByUs() {
        // Only checks that the extra is present; its value is ignored.
        return getIntent().hasExtra("LAUNCHED_FROM_APP");
    }

    @Override
    public boolean onSearchRequested() {
        return KindleSearch.launchSearch(this);
    }

}
