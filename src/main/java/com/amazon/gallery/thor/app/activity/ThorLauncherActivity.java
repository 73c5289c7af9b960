/*
 * Main gallery launcher screen: on top of its base activity it adds an optional Nitro note
 * overlay, a left navigation pane, WhisperPlay connection handling and handling for sort menu
 * picks. onCreate builds the Nitro overlay controller and its context bar only when both the
 * device capability and the feature checker allow it. postSetContentView defers building the
 * navigation pane to a runnable posted on the content view, so navPane stays null until that runs
 * and every later use checks for it. onResume and onPause pair up: the message bus registration,
 * the WhisperPlay view-state listener and the pane's click listener are attached in one and
 * removed in the other. Sort picks go through onSortingChanged, which chooses a sort type, logs an
 * engagement event, saves the choice for the current view and re-sorts.
 */
package com.amazon.gallery.thor.app.activity;

import amazon.widget.HeaderModeViewContainer;
import amazon.widget.NavigationPane;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.amazon.fireos.capability.Capability;
import com.amazon.gallery.foundation.utils.TimeTracker;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.WhisperplayConnectionEvent;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.metrics.EngagementMetrics;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.kindle.CameraUtils;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.OnSortingChangedListener;
import com.amazon.gallery.framework.kindle.edit.NitroProcessImageEditsUtil;
import com.amazon.gallery.framework.kindle.ui.AboutMenu;
import com.amazon.gallery.framework.kindle.widget.DebugPopup;
import com.amazon.gallery.framework.metrics.customer.CustomerMetricsHelper;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.thor.app.ui.cab.NitroContextBar;
import com.amazon.gallery.thor.app.ui.navigation.CameralessNavigationPaneValidator;
import com.amazon.gallery.thor.app.ui.navigation.ChooserNavigationPaneValidator;
import com.amazon.gallery.thor.app.ui.navigation.FreeTimeNavigationPaneValidator;
import com.amazon.gallery.thor.app.ui.navigation.GalleryPanelViewListener;
import com.amazon.gallery.thor.app.ui.navigation.ThorGLViewNavPaneMenuClickListener;
import com.amazon.gallery.thor.app.ui.navigation.ThorNavigationPane;
import com.amazon.gallery.thor.app.ui.navigation.WhisperPlayNavigationPaneValidator;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.gallery.thor.ftue.ThorFTUEActivity;
import com.amazon.gallery.thor.nitro.NitroOverlayController;
import com.amazon.gallery.thor.whisperplay.ThorWhisperPlayPanelListener;
import com.amazon.gallery.whisperplay.WhisperPlayConnectionManager;
import com.amazon.nitro.note.view.NoteView;
import com.amazon.photos.R;
import com.squareup.otto.Subscribe;

import java.util.Set;

public class ThorLauncherActivity extends AbstractThorLauncherActivity implements OnSortingChangedListener {
    private static final String TAG = ThorLauncherActivity.class.getName();

    /**
     * Null until the runnable posted in postSetContentView runs, and stays null when there is no
     * left panel.
     */
    private ThorNavigationPane navPane;
    /**
     * Kept so onResume can attach it again after onPause cleared it from the pane.
     */
    private ThorGLViewNavPaneMenuClickListener navPaneClickListener;
    /**
     * Set only when Nitro is available, so onDestroy and onBackPressed check it for null.
     */
    private NitroOverlayController nitroOverlayController;

    public ThorLauncherActivity() {
        super();
    }

    /**
     * Passes the bean factory to the base class, which supplies the beans this class reads.
     */
    public ThorLauncherActivity(BeanFactory beanFactory) {
        super(beanFactory);
    }

    @Override
    protected final int getContentViewResource() {
        return R.layout.thor_gallery_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TimeTracker.log("Activity.onCreate start");

        super.onCreate(savedInstanceState);

        // Nitro is set up only when the platform capability and the app's own feature check both
        // say yes; otherwise the controller stays null.
        if (Capability.isFeatureAvailable("NITRO") && featureChecker.hasNitro()) {
            // Set up Nitro overlay
            MediaItemDao mediaItemDao = getApplicationBean(Keys.MEDIA_ITEM_DAO);
            DiskStore diskStore = getApplicationBean(Keys.DISK_STORE);
            NetworkStore networkStore = getApplicationBean(Keys.NETWORK_STORE);
            NitroProcessImageEditsUtil nitroProcessImageEditsUtil = getBean(Keys.NITRO_PROCESS_IMAGE_EDITS_UTIL);

            nitroOverlayController = new NitroOverlayController(
                    this, viewManager, mediaItemDao, diskStore, networkStore, nitroProcessImageEditsUtil);

            // The controller is wired in as the hover listener and as a view-state listener, so it
            // follows both hover input and view changes.
            getBean(AppKeys.ON_HOVER_EVENT_PROVIDER).setNitroOnHoverListener(nitroOverlayController);

            viewManager.addViewStateListener(nitroOverlayController);

            // Create the note view and pass to Nitro
            NoteView noteView = (NoteView) findViewById(R.id.nitro_overlay_container_inflatedId);
            if (noteView == null) {
                // Inflate the stub if the view is not there yet
                ViewStub nitroOverlayStub = (ViewStub) findViewById(R.id.nitro_overlay_container_stub);
                noteView = (NoteView) nitroOverlayStub.inflate();
            }

            // The note view starts hidden and disabled, and it is handed to the controller in that
            // state.
            noteView.setVisibility(View.GONE);
            noteView.setEnabled(false);

            nitroOverlayController.setNoteView(noteView);

            // Set up Nitro CAB
            HeaderModeViewContainer headerModeViewContainer = (HeaderModeViewContainer)findViewById(R.id.context_bar_container);
            NitroContextBar nitroContextBar = new NitroContextBar(this, headerModeViewContainer, nitroOverlayController);
            // The Nitro context bar is registered with the multiplexer under its own class as the
            // key.
            cabMultiplexer.addCab(nitroContextBar.getClass(), nitroContextBar);
        }

        TimeTracker.log("Activity.onCreate finished");
    }

    @Override
    protected ThorActionBar setUpActionBar() {
        final ThorActionBar actionBar;

        // FreeTime builds use a menu picked by the always-transparent check and pass -1 and null,
        // so they get no sort menu and no sorting listener. The standard bar gets the sort menu,
        // with this activity receiving picks in onSortingChanged.
        if (featureChecker.hasFreetimeActionBar()) {
            actionBar = new FreetimeActionBar(this);

            if (featureChecker.alwaysTransparentHAB()) {
                setUpActionBar(actionBar, R.menu.freetime_hab_menu, -1, null);
            } else {
                setUpActionBar(actionBar, R.menu.teentime_hab_menu, -1, null);
            }
        } else {
            actionBar = new ThorActionBar(this);
            setUpActionBar(actionBar, R.menu.gallery_activity_menu, R.menu.sort_photos, this);
        }
        return actionBar;
    }


    @Override
    protected final int getChromeColor() {
        // An always-transparent header bar gets a transparent chrome color; otherwise the base
        // class color is kept.
        return featureChecker.alwaysTransparentHAB() ? R.color.transparent : super.getChromeColor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (nitroOverlayController != null) {
            nitroOverlayController.destroy();
        }

        // Clears the entries collected for the debug popup that the nav pane's debug item shows.
        DebugPopup.removeAllEntries();
    }

    @Override
    public final void setWhisperPlayModeEnabled(final boolean whisperPlayModeEnabled) {
        super.setWhisperPlayModeEnabled(whisperPlayModeEnabled);

        // Before the posted runnable has built the pane, only the base class state changes.
        // Afterwards each call installs a fresh WhisperPlay side panel listener and turns the
        // WhisperPlay validator on or off to match.
        if (navPane != null) {
            navPane.setSidePanelListener(new ThorWhisperPlayPanelListener(getApplicationBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER)));
            navPane.enableNavigationPaneValidator(WhisperPlayNavigationPaneValidator.class, whisperPlayModeEnabled);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (featureChecker.hasWhisperplay()) {
            // Balances the add in onResume, so the connection manager is not left listening to
            // view state while paused.
            viewManager.removeViewStateListener(getApplicationBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER));
            getApplicationBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER).onPause();
        }

        if (navPane != null && featureChecker.hasLeftPanel()) {
            // The click listener is cleared while paused and attached again in onResume.
            navPane.setOnNavigationMenuItemClickListener(null);
            navPane.onPause();
        }

        // Unregistering here stops onWhisperplayConnectionEvent from being delivered until the
        // next onResume registers again.
        GlobalMessagingBus.unregister(this);
    }

    @Override
    protected final void postViewContentSetup(final ViewGroup rootView) {
        // createDefaultNavBar is empty in this class, so no default nav bar is added here.
        createDefaultNavBar(rootView);
    }

    @Override
    protected final void postSetContentView(final ViewGroup contentView) {
        if (featureChecker.hasLeftPanel()) {
            // Posting defers the pane setup until after the current UI work on the view's queue
            // has run, which is why navPane can still be null in the lifecycle methods.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    final NavigationPane.NavigationPaneConfiguration configuration = new NavigationPane.NavigationPaneConfiguration();
                    configuration.setAlwaysOpen(true);

                    MediaItemDao mediaItemDao = getApplicationBean(Keys.MEDIA_ITEM_DAO);
                    int statusBarHeight = (int) getResources().getDimension(R.dimen.status_bar_height);
                    navPane = new ThorNavigationPane(ThorLauncherActivity.this, tagDao, mediaItemDao, statusBarHeight, configuration);
                    // Each validator is switched on by a condition: no camera, FreeTime mode, or a
                    // launch with ACTION_PICK. For example, an intent with no action gives
                    // isPickAction false, so the chooser validator stays off.
                    navPane.enableNavigationPaneValidator(CameralessNavigationPaneValidator.class, !CameraUtils.isCameraAvailable(getApplicationContext()));
                    navPane.enableNavigationPaneValidator(FreeTimeNavigationPaneValidator.class, getApplicationBean(AppKeys.THOR_FREE_TIME).isFreeTime());

                    final boolean isPickAction = getIntent().getAction() != null &&
                            getIntent().getAction().equals(Intent.ACTION_PICK);

                    navPane.enableNavigationPaneValidator(ChooserNavigationPaneValidator.class, isPickAction);
                    viewManager.addViewStateListener(new GalleryPanelViewListener(navPane));

                    // The action bar gets the pane so it can refresh when the pane's enabled state
                    // changes; see the listener below.
                    final ThorActionBar thorActionBar = (ThorActionBar) navigationBar;
                    thorActionBar.setNavPane(navPane);

                    // The four runnables, in order, add photos via the FTUE activity, open
                    // settings, open help, and show the debug popup.
                    navPaneClickListener = new ThorGLViewNavPaneMenuClickListener(navPane, viewManager, new Runnable() {

                        @Override
                        public void run() {
                            AboutMenu.launchAddPhotos(ThorLauncherActivity.this, ThorFTUEActivity.class);
                        }
                    }, new Runnable() {

                        @Override
                        public void run() {
                            requestSettingsPage();
                        }
                    }, new Runnable() {

                        @Override
                        public void run() {
                            AboutMenu.launchHelpPage(ThorLauncherActivity.this);
                        }
                    }, new Runnable() {

                        @Override
                        public void run() {
                            DebugPopup debugPopup = new DebugPopup(ThorLauncherActivity.this);
                            debugPopup.show();
                        }
                    }, getApplicationBean(Keys.UI_METRICS_PROFILER));

                    // onResume may already have run while navPane was null, so the pane is resumed
                    // and wired here the same way onResume does it.
                    navPane.onResume();

                    navPane.setOnNavigationMenuItemClickListener(navPaneClickListener);
                    navPane.setEnabledChangedListener(new ThorNavigationPane.EnabledChangedListener() {
                        @Override
                        public void OnEnabledChanged() {
                            thorActionBar.viewStateRefresh();
                        }
                    });
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // While the Nitro overlay is enabled it takes the back press, and the activity is not
        // left.
        if (nitroOverlayController != null && nitroOverlayController.isEnabled()) {
            nitroOverlayController.handleOnBackPressed();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * An Otto subscriber that only receives events between onResume and onPause. A connect or
     * disconnect event turns WhisperPlay mode on or off.
     */
    @Subscribe
    public void onWhisperplayConnectionEvent(WhisperplayConnectionEvent whisperplayConnectionEvent) {
        setWhisperPlayModeEnabled(whisperplayConnectionEvent.deviceConnected);
    }

    @Override
    protected final void exitWhisperPlayMode() {
        final WhisperPlayConnectionManager whisperPlayConnectionManager = getApplicationBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER);

        if (whisperPlayConnectionManager != null) {
            whisperPlayConnectionManager.disconnectSession();
        }

    }

    @Override
    protected void onResume() {
        TimeTracker.log("Activity.onResume start");

        // Registers before super.onResume so bus events posted during resume can already reach
        // this subscriber.
        GlobalMessagingBus.register(this);
        super.onResume();

        if (navPane != null) {
            navPane.onResume();
            navPane.setOnNavigationMenuItemClickListener(navPaneClickListener);
        }

        if (featureChecker.hasWhisperplay()) {
            viewManager.addViewStateListener(getApplicationBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER));
            // The manager is re-attached on every resume, after onPause detached it.
            getApplicationBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER).initWithActivity(this, true, viewManager);
        }

        TimeTracker.log("Activity.onResume finish");
    }

    @Override
    protected void createDefaultNavBar(ViewGroup rootView) {
        // Intentionally empty: no default nav bar
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (featureChecker.hasWhisperplay()) {
            // The connection manager is told that a rotation has begun before the pane reloads its
            // layout for the new configuration.
            getApplicationBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER).onBeginRotation();
        }

        if (navPane != null && featureChecker.hasLeftPanel()) {
            navPane.reloadLeftPanelConfig(newConfig);
        }
    }

    @Override
    protected final Set<String> getFTUEActionWhiteList() {
        final Set<String> whiteList = super.getFTUEActionWhiteList();
        // The added null entry matches a launch intent that carries no action at all.
        whiteList.add(null);
        return whiteList;
    }

    @Override
    public final void onSortingChanged(final int resId) {
        final MediaItemSortType sortType;
        // Both "recent" and "date taken" map to DATE_TAKEN_DESC. An unknown id falls back to the
        // same value.
        switch (resId) {
            case R.id.sort_photos_by_date_oldest:
                sortType = MediaItemSortType.DATE_TAKEN_ASC;
                break;
            case R.id.sort_photos_by_date_recent:
                sortType = MediaItemSortType.DATE_TAKEN_DESC;
                break;
            case R.id.sort_photos_by_date_taken:
                sortType = MediaItemSortType.DATE_TAKEN_DESC;
                break;
            case R.id.sort_photos_by_date_uploaded:
                sortType = MediaItemSortType.DATE_ADDED_DESC;
                break;
            default:
                sortType = MediaItemSortType.DATE_TAKEN_DESC;
                break;
        }

        EngagementMetrics.MetricsEvent engagementEvent = null;
        final ViewDescriptor viewDescriptor = viewManager.getViewDescriptor();
        // Only DATE_TAKEN_DESC counts as date taken; DATE_TAKEN_ASC and DATE_ADDED_DESC both count
        // as not.
        boolean isDateTaken = sortType == MediaItemSortType.DATE_TAKEN_DESC;
        switch (viewDescriptor.collectionType) {
            case EVERYTHING :
                engagementEvent = isDateTaken ? EngagementMetrics.MetricsEvent.AllViewDateTakenToggled : EngagementMetrics.MetricsEvent.AllViewDateUploadedToggled;
                break;
            case MEDIA_TYPE:
                engagementEvent = isDateTaken ? EngagementMetrics.MetricsEvent.VideoDateTakenToggled : EngagementMetrics.MetricsEvent.VideoDateUploadedToggled;
                break;
            case MEDIA_PROPERTY:
                engagementEvent = isDateTaken ? EngagementMetrics.MetricsEvent.CameraRollNewestFirstToggled : EngagementMetrics.MetricsEvent.CameraRollOldestFirstToggled;
                break;
            case TAG:
                engagementEvent = isDateTaken ? EngagementMetrics.MetricsEvent.CollectionNewestFirstToggled : EngagementMetrics.MetricsEvent.CollectionOldestFirstToggled;
                break;
        }

        String extraTag = null;
        // Example: picking "date taken" in the everything view gives DATE_TAKEN_DESC, then
        // AllViewDateTakenToggled, then the extra tag "DateTaken".
        switch (engagementEvent) {
            case AllViewDateTakenToggled : // Flow through.
            case VideoDateTakenToggled :
                extraTag = "DateTaken";
                break;
            case AllViewDateUploadedToggled : // Flow through
            case VideoDateUploadedToggled:
                extraTag = "DateUploaded";
                break;
            case CameraRollNewestFirstToggled : //Flow through
            case CollectionNewestFirstToggled :
                extraTag = "NewestFirst";
                break;
            case CameraRollOldestFirstToggled : //Flow through
            case CollectionOldestFirstToggled :
                extraTag = "OldestFirst";
                break;
        }

        engagementProfiler.trackEvent(engagementEvent, CustomerMetricsHelper.getExtraEventTag(extraTag));

        final ViewDescriptor descriptor = viewManager.getViewDescriptor();
        // The sort is saved per view: "all", the tag's object id, "video" or "camera_roll". That
        // lets each view keep its own order.
        switch (descriptor.collectionType) {
            case EVERYTHING:
                sortTypeDao.saveSortTypeById("all", sortType);
                break;
            case TAG:
                sortTypeDao.saveSortTypeById(descriptor.getTag().getObjectId().toString(), sortType);
                break;
            case MEDIA_TYPE:
                sortTypeDao.saveSortTypeById("video", sortType);
                break;
            case MEDIA_PROPERTY:
                // Camera roll
                sortTypeDao.saveSortTypeById("camera_roll", sortType);
                break;
        }

        // Applies the chosen sort to the displayed items once it has been logged and saved.
        sortMediaItems(sortType);
    }

    @Override
    protected final boolean hasSinglePhotoView() {
        // FreeTime mode turns off the single photo view.
        return !getApplicationBean(AppKeys.THOR_FREE_TIME).isFreeTime();
    }

    @Override
    protected final Class getFtueActivity() {
        // Returns null when the feature checker reports no FTUE.
        return featureChecker.hasFTUE() ? ThorFTUEActivity.class : null;
    }
}
