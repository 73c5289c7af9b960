/*
 * Base launcher activity that sets up the context action bar machinery, launch and engagement
 * metrics, and an action bar that a subclass supplies. onCreate fetches beans from the
 * application, builds a CabMultiplexer around the default context bar, makes that bar active, and
 * then installs the subclass's ThorActionBar as the navigation bar. onResume and onPause form a
 * pair: the multiplexer is on the global messaging bus and every context bar is resumed only while
 * the activity is in the foreground, and both are undone on pause. The lifecycle methods and
 * getStartingViewDescriptor use the fields that onCreate sets, so onCreate must run first.
 */
package com.amazon.gallery.thor.app.activity;

import amazon.widget.HeaderModeViewContainer;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.gallery.foundation.utils.TimeTracker;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.messaging.ActivityResultEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.PushActiveCabEvent;
import com.amazon.gallery.framework.gallery.cab.CabMultiplexer;
import com.amazon.gallery.framework.gallery.cab.ContextBar;
import com.amazon.gallery.framework.gallery.metrics.EngagementMetrics;
import com.amazon.gallery.framework.gallery.metrics.LaunchTimeMetrics;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.LaunchSourceMetrics;
import com.amazon.gallery.framework.kindle.activity.LauncherActivity;
import com.amazon.gallery.framework.kindle.activity.OnSortingChangedListener;
import com.amazon.gallery.thor.app.FeatureChecker;
import com.amazon.gallery.thor.app.ui.cab.BaseContextBar;
import com.amazon.gallery.thor.app.ui.cab.GalleryContextBar;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.gallery.thor.di.GalleryActivityBeans;
import com.amazon.photos.R;

public abstract class AbstractThorLauncherActivity extends LauncherActivity {
    private static final String TAG = AbstractThorLauncherActivity.class.getName();

    protected CabMultiplexer cabMultiplexer;
    private LaunchTimeMetrics launchTimeMetrics;
    protected EngagementMetrics engagementProfiler;
    private ThorActionBar thorActionBar;
    protected FeatureChecker featureChecker;

    /**
     * Subclasses that pass their own bean factory still get the launcher params; the no-argument
     * constructor below supplies GalleryActivityBeans.
     */
    public AbstractThorLauncherActivity(final BeanFactory beanFactory) {
        super(beanFactory, ThorGalleryActivityParams.LAUNCHER_PARAMS);
    }

    public AbstractThorLauncherActivity() {
        this(new GalleryActivityBeans());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        TimeTracker.log("Activity.onCreate start");

        featureChecker = getApplicationBean(AppKeys.FEATURE_CHECKER);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(featureChecker.getScreenOrientation());

        engagementProfiler = getApplicationBean(Keys.ENGAGEMENT_METRICS);
        launchTimeMetrics = getApplicationBean(Keys.LAUNCH_TIME_METRICS);
        launchTimeMetrics.trackOnCreate();

        // The default bar is stored under its own runtime class, and a push event carrying that
        // same class makes it the active bar, so a subclass that overrides setUpDefaultCab changes
        // both the key and the active bar.
        BaseContextBar defaultCab = setUpDefaultCab();
        cabMultiplexer = new CabMultiplexer();
        cabMultiplexer.addCab(defaultCab.getClass(), defaultCab);
        cabMultiplexer.onPushActiveCab(new PushActiveCabEvent(defaultCab.getClass()));

        // The bar built by the subclass is also stored in the inherited navigationBar field, while
        // thorActionBar keeps the typed reference that onDestroy needs.
        thorActionBar = setUpActionBar();
        navigationBar = thorActionBar;

        TimeTracker.log("Activity.onCreate finished");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        thorActionBar.onDestroy();
        // Emptying both collections drops the multiplexer's references to every context bar once
        // the activity is destroyed.
        cabMultiplexer.cabs.clear();
        cabMultiplexer.activeBars.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        launchTimeMetrics.trackOnPause();
        // The multiplexer stops receiving bus events, such as active-bar pushes, while the
        // activity is paused; onResume registers it again, so the two calls must stay paired.
        GlobalMessagingBus.unregister(cabMultiplexer);
        for (ContextBar bar : cabMultiplexer.cabs.values()) {
            bar.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        launchTimeMetrics.trackOnResume();
        GlobalMessagingBus.register(cabMultiplexer);
        for (ContextBar bar : cabMultiplexer.cabs.values()) {
            bar.onResume();
        }
        // The free-time sync and the launch-source log run on every resume, not only on the first
        // launch.
        getApplicationBean(AppKeys.THOR_FREE_TIME).syncFreeTimeAsynchronously();
        logLaunchSource();
    }

    @Override
    protected final ViewDescriptor getStartingViewDescriptor() {
        ViewDescriptor viewDescriptor = super.getStartingViewDescriptor();
        // When the feature checker asks to jump to an action, the media item is removed from the
        // descriptor that the base class chose, so the starting view carries no item.
        if (featureChecker.jumpToAction()) {
            viewDescriptor.mediaItem = null;
        }
        return viewDescriptor;
    }

    /**
     * Maps the launching intent's action to a launch-source event: three known actions each get
     * their own event, and the internal and camera review actions record nothing. Any other
     * action, including null (equals returns false for it), is recorded as Misc.
     */
    protected void logLaunchSource() {
        String action = getIntent().getAction();
        LaunchSourceMetrics launchSourceProfiler = getApplicationBean(Keys.LAUNCH_SOURCE_PROFILER);
        if ("com.amazon.photos.LAUNCH_PHOTOS".equals(action)) {
            launchSourceProfiler.trackEvent(LaunchSourceMetrics.MetricsEvent.PhotoTab);
        } else if ("com.amazon.photos.CMS".equals(action)) {
            launchSourceProfiler.trackEvent(LaunchSourceMetrics.MetricsEvent.Carousel);
        } else if ("com.amazon.gallery.thor.LAUNCH_VIDEOS".equals(action)) {
            launchSourceProfiler.trackEvent(LaunchSourceMetrics.MetricsEvent.VideoTab);
        } else if ("com.amazon.photos.INTERNAL".equals(action)
                || "com.android.camera.action.REVIEW".equals(action)) {
            // do nothing
        } else {
            launchSourceProfiler.trackEvent(LaunchSourceMetrics.MetricsEvent.Misc);
        }
    }

    /**
     * Helper for subclass setUpActionBar implementations: it attaches the inherited view manager
     * before setup runs.
     */
    protected final void setUpActionBar(ThorActionBar actionBar, int headerMenu, int overFlowMenu, OnSortingChangedListener sortingChangedListener) {
        actionBar.setViewManager(viewManager);
        actionBar.setup(headerMenu, overFlowMenu, 0, sortingChangedListener);
    }

    protected abstract ThorActionBar setUpActionBar();

    /**
     * Builds the bar on the context bar container view, using the menu resource chosen by the
     * feature checker, so it depends on onCreate having set featureChecker.
     */
    protected BaseContextBar setUpDefaultCab() {
        return new GalleryContextBar(this,
                (HeaderModeViewContainer) (Object) findViewById(R.id.context_bar_container),
                featureChecker.getContextMenuResource());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1010 is handled here; every other code is left to the base class.
        switch (requestCode) {
            // result of choosing a sharing app
            case 1010:
                String chosenActivityName = null;
                // A null data intent still posts an event, with a null activity name, so listeners
                // hear about every result that has this code.
                if (data != null) {
                    chosenActivityName = data.getStringExtra("com.amazon.unifiedshare.chosen_activity_name");
                }
                GlobalMessagingBus.post(new ActivityResultEvent(this, chosenActivityName));
                break;
        }

    }
}
