/*
 * Base activity for the gallery screens. It builds a GL surface, a view manager, soft keys, a
 * network indicator, a timeline navigator and a media player manager from the bean factory. View
 * manager state is saved to and restored from the instance-state Bundle under the "view-manager"
 * key. Results from edit screens are processed when they arrive, but a result from video playback
 * is only stored, and onResume replays it as navigation. View state listeners are added in
 * onResume and removed in onPause, and subclasses customise the screen through the protected hook
 * methods.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amazon.gallery.foundation.gfx.GfxUtils;
import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.utils.async.BlockingSpinnerDialog;
import com.amazon.gallery.foundation.utils.di.BeanAwareApplication;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.CabVisibilityEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.persist.BundleReaderWriterImpl;
import com.amazon.gallery.foundation.utils.persist.Reader;
import com.amazon.gallery.foundation.utils.persist.ReaderWriter;
import com.amazon.gallery.foundation.utils.persist.Writer;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.PokerDrawable;
import com.amazon.gallery.framework.gallery.app.GalleryAccessibilityHelper;
import com.amazon.gallery.framework.gallery.config.GalleryConfiguration;
import com.amazon.gallery.framework.gallery.lenticular.LenticularViewer;
import com.amazon.gallery.framework.gallery.timeline.TimelineNavigator;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewStateListener;
import com.amazon.gallery.framework.gallery.view.android.GifPlayerWebView;
import com.amazon.gallery.framework.gallery.view.android.SingleViewMediaPlayer;
import com.amazon.gallery.framework.gallery.view.android.SingleViewMediaPlayerManager;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.edit.AviaryProcessImageEditsUtil;
import com.amazon.gallery.framework.kindle.edit.PostEditSaveRunnable;
import com.amazon.gallery.framework.kindle.ftue.ShowOverlayListener;
import com.amazon.gallery.framework.kindle.gfx.KindleRenderer;
import com.amazon.gallery.framework.kindle.ui.AboutMenu;
import com.amazon.gallery.framework.kindle.ui.FocusChangedHandler;
import com.amazon.gallery.framework.kindle.ui.NavigationBar;
import com.amazon.gallery.framework.kindle.ui.NetworkIndicator;
import com.amazon.gallery.framework.kindle.ui.softkeybar.SoftKeyBarController;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.EditType;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.photos.R;

/**
 * Provides the following shared Base Activity functionality:
 * <ul>
 *  <li> Surface View usage
 *  <li> View State Listener
 *  <li> Activity State - i.e. view state persistence
 *  <li> Aviary Image editing <util class>
 * </ul>
 *  
 *  Information customization will rely on the following:
 *  <ul>
 *   <li> Settings intent <class>
 *  </ul>
 */
public abstract class GalleryActivity extends CommonActivity {
    /**
     * Logging tag used by the lifecycle log lines.
     */
    private static final String TAG = GalleryActivity.class.getName();

    /**
     * The pages the add-photos manager shows over the gallery; GALLERY is none of them.
     */
    public enum Screen {
        GALLERY, WELCOME, DESKTOP, MOBILE, FACEBOOK
    }
    /**
     * Set from the playback result (request 777) and consumed once by onResume, which always
     * resets it to false.
     */
    private boolean postVideoLayoutRefresh;
    /**
     * Parsed from the playback result's "POST_NAV_DIRECTION" extra; null means no pending
     * navigation, and onResume sets it back to null after acting on it.
     */
    private NavDirection postVideoNavigation;

    /**
     * Supplied by the constructor; its settingsActivityClass feeds the settings page, the
     * no-content overlay and getSettingsIntent.
     */
    protected GalleryActivityParams activityParams;
    protected AviaryProcessImageEditsUtil aviaryProcessImageEditsUtil;
    protected GLSurfaceView surfaceView;
    protected GalleryConfiguration configuration;
    /**
     * Bundle-backed store built in onCreate and replaced in onSaveInstanceState with the outgoing
     * bundle, so each later initState reads the most recently written state.
     */
    protected ReaderWriter readerWriter;
    /**
     * Fetched again from the bean factory on every onResume rather than cached across resumes.
     */
    private TimelineNavigator timelineNavigator;
    protected ViewManager viewManager;
    /**
     * Looked up from the layout on the first onResume; later resumes only forward onResume to it.
     */
    protected SingleViewMediaPlayerManager singleViewMediaPlayerManager;
    protected TagDao tagDao;
    protected SortTypeDao sortTypeDao;
    /**
     * Stays null unless a subclass calls createDefaultNavBar, which is why onConfigurationChanged
     * checks it.
     */
    protected NavigationBar navigationBar = null;
    /**
     * Created in onCreate, handed to the renderer there, and released in onDestroy.
     */
    NetworkIndicator networkIndicator = null;
    /**
     * Turns the accessibility helper off while an overlay is visible and back on when it hides;
     * handed to the no-content overlay in setupNoContentOverlay, and both callbacks skip the call
     * when the bean lookup yields null.
     */
    private ShowOverlayListener showOverlayListener = new ShowOverlayListener() {
        @Override
        public void onOverlayShow() {
            final GalleryAccessibilityHelper galleryAccessibilityHelper =
                    GalleryActivity.this.getBean(Keys.ACCESSIBILITY_HELPER);

            if (galleryAccessibilityHelper != null) {
                galleryAccessibilityHelper.disable();
            }
        }

        @Override
        public void onOverlayHide() {
            final GalleryAccessibilityHelper galleryAccessibilityHelper =
                    GalleryActivity.this.getBean(Keys.ACCESSIBILITY_HELPER);
            if (galleryAccessibilityHelper != null) {
                galleryAccessibilityHelper.enable();
            }
        }
    };
    /**
     * Consulted by onBackPressed so that back clears an active selection before navigating.
     */
    MultiSelectDrawableManager multiSelectManager;
    /**
     * Built in onCreate, then added to the view manager on each resume and removed on each pause.
     */
    private ViewStateListener networkIndicatorViewStateListener;

    /**
     * Only the launchCamera flag goes to CommonActivity; the whole params object is kept for later
     * lookups.
     */
    public GalleryActivity(final BeanFactory factory, final GalleryActivityParams gap) {
        super(factory, gap.launchCamera);
        this.activityParams = gap;
    }

    /**
     * A subclass layout is still expected to contain the ids looked up later:
     * gallery_activity_main_layout, network_activity_indicator, chrome_breadcrumb_bar,
     * timeline_date_list and media_player_view.
     */
    protected int getContentViewResource() {
        return R.layout.gallery_activity;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Edit results run processImage only on RESULT_OK, with the edit type chosen by request
        // code (156 local, 157 unified, 155 cloud). The playback result is only stored here,
        // because onActivityResult runs before onResume, which performs the navigation.
        switch (requestCode) {
            case 85:
                // photo picked: hand the result back to the caller
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case 156:
                if (resultCode == Activity.RESULT_OK) {
                    processImage(data, EditType.LOCAL);
                }
                break;
            case 157:
                if (resultCode == Activity.RESULT_OK) {
                    processImage(data, EditType.UNIFIED);
                }
                break;
            case 155:
                if (resultCode == Activity.RESULT_OK) {
                    processImage(data, EditType.CLOUD);
                }
                break;
            case 777:
                // returning from video playback
                if (resultCode == Activity.RESULT_OK) {
                    // NavDirection.valueOf throws IllegalArgumentException for a string that is
                    // not a constant name.
                    final String navDirectionStr = data.getStringExtra("POST_NAV_DIRECTION");
                    if (navDirectionStr != null) {
                        postVideoNavigation = NavDirection.valueOf(navDirectionStr);
                    }
                    // Defaults to false when the extra is absent.
                    postVideoLayoutRefresh =
                            data.getBooleanExtra("SHOULD_REFRESH_LAYOUT", false);
                }
                break;
            case 99:
                // Only result code 2 closes the activity; every other result for request 99 is
                // ignored.
                switch (resultCode) {
                    case 2:
                        finish();
                        break;
                }

                break;
        }
    }

    /**
     * Process the image with the given edit type.
     * @param data The intent that holds the edited bitmap and related information like session id.
     * @param editType The type of edit to perform.
     */
    private void processImage(final Intent data, final EditType editType) {
        // Does nothing unless the extras carry "output-hires-session-id". With "bitmap-changed"
        // set, the edit is saved behind a blocking spinner. Otherwise, with "delete-bitmap" set,
        // the session is deleted. With neither flag, nothing happens.
        final Uri contentUri = data.getData();
        final Bundle extras = data.getExtras();
        if (extras != null && extras.containsKey("output-hires-session-id")) {
            final String sessionId = extras.getString("output-hires-session-id");
            if (extras.getBoolean("bitmap-changed")) {
                // The save runnable gets the view manager only when the subclass reports a single
                // photo view; otherwise it gets null.
                final ViewManager vm = hasSinglePhotoView() ? viewManager : null;
                new BlockingSpinnerDialog(this, new PostEditSaveRunnable
                        (editType, aviaryProcessImageEditsUtil, contentUri, vm, sessionId),
                        getString(R.string.adrive_gallery_common_edit_saving)).execute();
            } else if (extras.getBoolean("delete-bitmap")) {
                // After the delete, the callback navigates to the current descriptor, or to a
                // default one if the view manager has none, so the current view is rebuilt.
                aviaryProcessImageEditsUtil.delete(this, sessionId, new Runnable() {
                    @Override
                    public void run() {
                        final ViewManager vm = GalleryActivity.this.viewManager;
                        ViewDescriptor currentViewDescriptor = vm.getViewDescriptor();
                        if (currentViewDescriptor == null) {
                            currentViewDescriptor = new ViewDescriptor();
                        }
                        vm.navigateTo(currentViewDescriptor);
                    }
                });
            }
        }
    }

    protected boolean hasSinglePhotoView() {
        // Default hook value; subclasses return false to keep the view manager out of the
        // post-edit save.
        return true;
    }

    /**
     * Hook method for subclasses to specify a starting view.  Subclasses should
     * override this method if they don't want the starting view to be the entire
     * account content.
     * @return the view descriptor to start from
     */
    protected ViewDescriptor getStartingViewDescriptor() {
        // The default descriptor starts from the whole account content.
        return new ViewDescriptor();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        GLogger.i(TAG, "#onCreate(savedInstanceState = %s) invoked", savedInstanceState);
        super.onCreate(savedInstanceState);
        ((BeanAwareApplication) this.getApplication()).registerNewActivity(this);

        // With no saved state an empty Bundle is used, so the first initState restore reads
        // nothing.
        readerWriter =
                savedInstanceState != null ? new BundleReaderWriterImpl(savedInstanceState)
                        : new BundleReaderWriterImpl(new Bundle());

        surfaceView = getBean(Keys.SURFACE_VIEW);
        viewManager = getBean(Keys.VIEW_MANAGER);
        multiSelectManager = getBean(Keys.MULTI_SELECT_DRAWABLE_MANAGER);
        // The soft key bar gets the view manager, the REST client, the action registry and the
        // demo manager, and addSoftKeys lets the subclass populate it.
        final SoftKeyBarController softKeyBarController = new SoftKeyBarController(this, viewManager,
                getApplicationBean(Keys.REST_CLIENT), getBean(Keys.ACTION_REGISTRY), photosDemoManager);
        softKeyBarController.profiler = getApplicationBean(Keys.ENGAGEMENT_METRICS);
        addSoftKeys(softKeyBarController);
        tagDao = getApplicationBean(Keys.TAG_DAO);
        sortTypeDao = getApplicationBean(Keys.SORT_PREFERENCE_DAO);
        // The Android packed background color is converted once to a GL float array and shared by
        // the renderer's clear color and PokerDrawable's edge color, so the GL background matches
        // the layout's background color.
        float[] clearColor = GfxUtils.androidToGlColor(getResources().getColor(R.color.gallery_background_color));
        getBean(Keys.GALLERY_RENDERER).setClearColor(clearColor);
        PokerDrawable.setEdgeColor(clearColor);
        // initState runs before viewManager.init(), so the view manager already has its
        // configuration and any restored state when it initializes.
        initState();
        viewManager.init();
        aviaryProcessImageEditsUtil = getBean(Keys.AVIARY_PROCESS_IMAGE_EDITS_UTIL);
        final LayoutInflater layoutInflater = getBean(Keys.LAYOUT_INFLATER);
        // Inflated with no parent; the popup anchor bean is added to the main container before any
        // hook sees the tree.
        final ViewGroup rootLayout = (ViewGroup) layoutInflater.inflate(getContentViewResource(), null);
        final ViewGroup containerView = (ViewGroup) rootLayout.findViewById(R.id.gallery_activity_main_layout);
        final View anchorView = getBean(Keys.POPUP_ANCHOR);
        containerView.addView(anchorView);
        // postViewContentSetup sees the tree before it becomes the content view, and
        // postSetContentView sees it afterwards.
        postViewContentSetup(rootLayout);
        setContentView(rootLayout);
        postSetContentView(rootLayout);
        // The chrome color comes from the overridable getChromeColor resource.
        setChromeBarBackground(this, getResources().getColor(getChromeColor()));

        final NetworkConnectivity nc = getApplicationBean(Keys.NETWORK_CONNECTIVITY);
        // Looked up through the activity, so it works only after setContentView and only if the
        // content layout holds the indicator.
        final ViewGroup netIndicator = (ViewGroup) this.findViewById(R.id.network_activity_indicator);
        networkIndicator = new NetworkIndicator(this, nc , netIndicator);
        // Only ever sets isLocalView to true when the previous view was the camera property;
        // nothing here resets it to false.
        networkIndicatorViewStateListener = new NoOpViewStateListener() {
            @Override
            public void onViewStateChange(ViewDescriptor lastView, boolean uiTransition) {
                if (lastView.mediaProperty == CommonMediaProperty.CAMERA) {
                    networkIndicator.isLocalView = true;
                }
            }
        };
        // The renderer bean is cast to KindleRenderer, so any other type throws ClassCastException
        // here.
        final KindleRenderer kindleRenderer = (KindleRenderer) getBean(Keys.GALLERY_RENDERER);
        kindleRenderer.setNetworkIndicator(networkIndicator);

        final FocusChangedHandler focusChangedHandler = new FocusChangedHandler();
        // The focus handler is given the chrome bar view and then installed as the view manager's
        // focus listener.
        focusChangedHandler.chrome = findViewById(R.id.chrome_breadcrumb_bar);

        viewManager.setFocusChangeListener(focusChangedHandler);

        final AssetManager assetManager = this.getAssets();
        // Load Helvetica
        Typeface.createFromAsset(assetManager, "HelveticaNeueLTStd-Lt.otf");
    }

    /**
     * Hook called with the inflated root layout before it is set as the content view.
     * @param rootLayout Root layout of the activity.
     */
    protected void postViewContentSetup(final ViewGroup rootLayout) {
        // Override me.
    }

    /**
     * Hook called with the root layout after it has become the content view.
     */
    protected void postSetContentView(final ViewGroup rootLayout) {
        // Override me.
    }

    /**
     * Initializes and attaches the default navigation bar to the provided View.
     * @param view parent View to attach the navigation bar to
     */
    protected void createDefaultNavBar(final ViewGroup view) {
        // Requires chrome_breadcrumb_bar inside the given view; the resulting bar is what
        // onConfigurationChanged later adjusts.
        final ViewGroup navBarView = (ViewGroup) view.findViewById(R.id.chrome_breadcrumb_bar);
        navigationBar = new NavigationBar(this);
        navigationBar.setNavBarLayout(navBarView);
        navigationBar.setViewManager(viewManager);
    }

    /**
     * Called after initialization of GalleryActivity to get the color to use
     * for chrome elements of the default layout.
     *
     * This color can be transparent.
     *
     * @return the color to use for the chrome elements.
     */
    protected int getChromeColor() {
        // Default chrome color resource; subclasses may return a transparent one.
        return R.color.grey_translucent;
    }

    /**
     * Runs from onCreate and from every onResume. Each call wraps the starting descriptor in a new
     * configuration and restores the view manager again from the current readerWriter.
     */
    private void initState() {
        final ViewDescriptor startingViewDescriptor = getStartingViewDescriptor();
        configuration = new GalleryConfiguration() {
            @Override
            public ViewDescriptor getInitialViewDescriptor() {
                return startingViewDescriptor;
            }
        };

        viewManager.setGalleryConfiguration(configuration);

        // The begin and end calls bracket the view manager's data under the same key that
        // onSaveInstanceState writes.
        final Reader reader = readerWriter.beginObject("view-manager");
        viewManager.restore(reader);
        reader.endObject("view-manager");
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        GLogger.i(TAG, "#onSaveInstanceState(saveBundle = %s) invoked", savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);

        // The field is swapped to the outgoing bundle, so a later onResume without recreation
        // restores the state just written here.
        readerWriter = new BundleReaderWriterImpl(savedInstanceState);
        final Writer writer = readerWriter.beginObject("view-manager");
        viewManager.save(writer);
        writer.endObject("view-manager");
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.gallery.framework.kindle.activity.CommonActivity#onResume()
     */
    @Override
    protected void onResume() {
        GLogger.i(TAG, "#onResume() invoked");
        super.onResume();

        showFTUEIfNeeded();

        // GLSurfaceView needs its onResume and onPause called together with the activity's
        // lifecycle.
        surfaceView.onResume();
        this.viewManager.onResume();
        // State is restored again on every resume, not only at creation.
        initState();
        if (viewManager != null) {
            viewManager.addViewStateListener(this.sennaService.viewStateChangeListener);
        }
        timelineNavigator = getBean(Keys.TIMELINE_NAVIGATOR);
        timelineNavigator.init(this.viewManager, (ListView) this.findViewById(R.id.timeline_date_list));
        // The timeline is kept always visible whenever the accessibility helper reports itself
        // enabled.
        timelineNavigator.setAlwaysOn(getBean(Keys.ACCESSIBILITY_HELPER).isEnabled());
        this.viewManager.addViewStateListener(timelineNavigator);

        if (networkIndicatorViewStateListener != null) {
            this.viewManager.addViewStateListener(networkIndicatorViewStateListener);
        }

        // With no pending playback result, the saved view content is reused. Otherwise the
        // direction is replayed: UP navigates up, while LEFT and RIGHT clear the layout state,
        // reuse the content and navigate the opposite way (a returned "LEFT" calls
        // navigateTo(RIGHT)). Any other direction does nothing.
        if (postVideoNavigation == null && !postVideoLayoutRefresh) {
            this.viewManager.reuseSavedViewContent();
        } else {
            if (postVideoNavigation != null) {
                switch (this.postVideoNavigation) {
                    case UP:
                        this.viewManager.navigateUp();
                        break;
                    case LEFT:
                        this.viewManager.clearLayoutState();
                        this.viewManager.reuseSavedViewContent();
                        this.viewManager.navigateTo(NavDirection.RIGHT);
                        break;
                    case RIGHT:
                        this.viewManager.clearLayoutState();
                        this.viewManager.reuseSavedViewContent();
                        this.viewManager.navigateTo(NavDirection.LEFT);
                        break;
                    default:
                        // Do nothing
                }
                // Cleared so that a later resume does not replay the same navigation.
                this.postVideoNavigation = null;
            }

            // A requested layout reset runs after any replayed navigation, and the flag is always
            // cleared afterwards.
            if (this.postVideoLayoutRefresh) {
                viewManager.requestLayoutReset();
            }
            this.postVideoLayoutRefresh = false;
        }

        if (singleViewMediaPlayerManager != null) {
            singleViewMediaPlayerManager.onResume();
        } else {
            // First resume only: the manager is taken from the layout, bound to the view manager,
            // given a player factory and initialised.
            singleViewMediaPlayerManager =
                    (SingleViewMediaPlayerManager) findViewById(R.id.media_player_view);
            singleViewMediaPlayerManager.setViewManager(viewManager);
            singleViewMediaPlayerManager
                    .setSingleViewMediaPlayerFactory(new SingleViewMediaPlayerManager.SingleViewMediaPlayerFactory() {
                        @Override
                        protected SingleViewMediaPlayer getPlayerForMediaItem(final MediaItem mi, final Context ctx) {
                            SingleViewMediaPlayer p = null;
                            // Calling equals on the literal avoids a NullPointerException when the
                            // MIME type is null. GIFs get a web-view player wired to the disk and
                            // network stores.
                            if ("image/gif".equals(mi.getMIMEType())) {
                                p = new GifPlayerWebView(ctx);
                                ((GifPlayerWebView) p)
                                        .setDiskStore(getApplicationBean(Keys.DISK_STORE));
                                ((GifPlayerWebView) p)
                                        .setNetworkStore(getApplicationBean(Keys.NETWORK_STORE));
                            } else if (GroupType.LENTICULAR == mi.getGroupType()) {
                                p = new LenticularViewer();
                            }
                            // Null for any item that is neither a GIF nor a lenticular group.
                            return p;
                        }
                    });
            singleViewMediaPlayerManager.init();
        }
    }

    @Override
    protected final void setupNoContentOverlay() {
        // setup overlay for no content status with cross view navigation
        noContentOverlay.attach(this, new Handler(), this, showOverlayListener, activityParams.settingsActivityClass);
        viewManager.addViewStateListener(noContentOverlay);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        GLogger.i(TAG, "#onPause() invoked");
        // Removal is guarded by hasViewStateListener, and the overlay then drops its view manager
        // reference.
        if (viewManager.hasViewStateListener(noContentOverlay)) {
            viewManager.removeViewStateListener(noContentOverlay);
        }
        // removes view reference from no content overlay
        noContentOverlay.detachViewManager();

        // These removals mirror the listeners that onResume adds.
        super.onPause();
        if (viewManager != null) {
            viewManager.removeViewStateListener(this.sennaService.viewStateChangeListener);
        }

        if (networkIndicatorViewStateListener != null) {
            this.viewManager.removeViewStateListener(networkIndicatorViewStateListener);
        }
        this.viewManager.removeViewStateListener(timelineNavigator);

        // The surface and view manager are paused, then the media player manager if it was ever
        // created.
        surfaceView.onPause();
        this.viewManager.onPause();

        if (singleViewMediaPlayerManager != null) {
            singleViewMediaPlayerManager.onPause();
        }
    }

    @Override
    public void onDestroy() {
        GLogger.i(TAG, "#onDestroy() invoked");
        // Unregisters from the application, destroys the view manager and network indicator, and
        // clears callbacks on the shared TextureLibrary instance.
        super.onDestroy();
        ((BeanAwareApplication) this.getApplication()).unregisterActivity(this);
        viewManager.onDestroy();
        if (networkIndicator != null) {
            networkIndicator.onDestroy();
        }
        TextureLibrary.getInstance().clearCallbacks();
    }

    protected final void requestSettingsPage() {
        // In demo mode a warning replaces the settings page.
        if (photosDemoManager != null && photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(this);
        } else {
            AboutMenu.launchSettingsPage(this, activityParams.settingsActivityClass);
        }
    }

    /**
     * Performs clean up before leaving whisper play mode
     */
    protected void exitWhisperPlayMode() {
        // for subclasses
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: leave whisper play mode, else hide the contextual
        // action bar when a selection exists, else close the activity. Because the ||
        // short-circuits, navigateBack is only tried when shouldCloseOnBack is false, and the
        // activity closes when that navigation returns false.
        if (viewManager.isWhisperPlayModeEnabled()) {
            exitWhisperPlayMode();
            viewManager.setWhisperPlayModeEnabled(false);
        } else if (multiSelectManager.hasSelection()) {
            final CabVisibilityEvent visibilityEvent = new CabVisibilityEvent(false);
            GlobalMessagingBus.post(visibilityEvent);
        } else if (shouldCloseOnBack() || !viewManager.navigateBack()) {
            super.onBackPressed();

            final Intent intent = getIntent();
            // The custom exit animation plays only when the launching intent carries the
            // "com.amazon.photos.FROM_CLA" extra key.
            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().containsKey("com.amazon.photos.FROM_CLA")) {
                overridePendingTransition(R.anim.gallery_to_collection_list_enter,
                        R.anim.gallery_to_collection_list_exit);
            }
        }
    }

    /**
     * Certain views might be able to class based on whether the GalleryActivity#onBackPressed() is called.
     * This will bypass the default final check which closes the activity if no views can be navigated back to.
     *
     * @return if true, we will always call  #onBackPressed() on the base class, causing daughter-classes to
     *                 finish().
     */
    protected boolean shouldCloseOnBack() {
        // Default false, so back first tries view navigation before closing.
        return false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation is reported to navigation metrics, then the nav bar margin and the media player
        // are adjusted if they exist.
        getApplicationBean(Keys.NAVIGATION_METRICS).onBeginScreenRotation();
        if (navigationBar != null) {
            navigationBar.adjustRightMargin();
        }
        if (singleViewMediaPlayerManager != null) {
            singleViewMediaPlayerManager.onConfigChanged();
        }
    }

    protected final void sortMediaItems(final MediaItemSortType type) {
        // Mutates the current descriptor in place, so it must not be null. The new sort type is
        // set, focus moves to index 0 and the focused item is cleared, then the layout reset
        // re-lays the view in the new order.
        final ViewDescriptor descriptor = viewManager.getViewDescriptor();

        descriptor.setMediaItemSortType(type);
        descriptor.focusedMediaItemIndex = 0;
        descriptor.mediaItem = null;
        viewManager.requestLayoutReset();
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.gallery.framework.kindle.activity.CommonActivity#getSettingsIntent()
     */
    @Override
    protected final Class getSettingsIntent() {
        // Returns the settings class from the constructor params.
        return activityParams.settingsActivityClass;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final boolean consumed;
        // A DOWN key while the chrome bar has focus and no-content mode is not showing moves focus
        // to the surface; the navigateTo(IN) result becomes the return value. Every other key goes
        // to the superclass.
        if (NavDirection.getDirectionForKey(keyCode) == NavDirection.DOWN) {
            final boolean chromeBarHasFocus = this.findViewById(R.id.chrome_breadcrumb_bar).hasFocus();
            if (chromeBarHasFocus && !noContentOverlay.isShowingNoContentMode()) {
                // chrome bar has focus - move focus into the gallery surface
                surfaceView.requestFocus();
                consumed = viewManager.navigateTo(NavDirection.IN);
            } else {
                consumed = super.onKeyDown(keyCode, event);
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }
}
