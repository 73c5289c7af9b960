package com.amazon.gallery.framework.kindle.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.amazon.gallery.foundation.touch.TouchStateMachine;
import com.amazon.gallery.foundation.utils.di.BeanAwareApplication;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.data.account.AccountChangeListener;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.widget.GridStatus;
import com.amazon.gallery.framework.gallery.widget.PlaceHolderHelper;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipelineFactory;
import com.amazon.gallery.framework.gallery.widget.sics.CachePolicy;
import com.amazon.gallery.framework.gallery.widget.sics.GallerySicsConfig;
import com.amazon.gallery.framework.gallery.widget.sics.PipelineLruCache;
import com.amazon.gallery.framework.kindle.CameraUtils;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.amazon.KindleFrameworkDependencyInjector;
import com.amazon.gallery.framework.kindle.metrics.UIClickMetrics;
import com.amazon.gallery.framework.kindle.ui.AboutMenu;
import com.amazon.gallery.framework.kindle.ui.ActivityIndicatorCheckThread;
import com.amazon.gallery.framework.kindle.ui.CollectionListGestureListener;
import com.amazon.gallery.framework.kindle.ui.NavigationBar;
import com.amazon.gallery.framework.kindle.ui.NoContentOverlay;
import com.amazon.gallery.framework.kindle.ui.VisibilityAnimator;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;
import com.amazon.photos.R;

import java.lang.reflect.Field;

/**
 * Base activity for a scrollable grid of T items. It wires the grid, its adapter, the thumbnail
 * pipeline cache, touch handling and a status bar that slides out of view. Subclasses supply the
 * layout, adapter, pipeline factory, launcher class, content mode and open-time metric.
 */
public abstract class GridActivity<T extends Persistable> extends CommonActivity implements AccountChangeListener {
    private static final String TAG = GridActivity.class.getName();
    private static final String SCROLL_POSITION_KEY = "scrollPos";
    boolean contextMenuVisible = false;
    protected boolean ftueLaunched = false;
    private View statusBar;
    /**
     * Read by the animator's duration callback. It is set true only around the first hide() in
     * onCreate, so the initial hide has no animation.
     */
    private volatile boolean instantAnimation = false;
    protected boolean ftueVisible = false;

    protected NavigationBar navigationBar = null;

    public GridActivity(CollectionListActivityParams activityParams) {
        super(new BeanFactory() {}, activityParams.launchCamera);
        this.activityParams = activityParams;
    }

    private final VisibilityAnimator statusBarAnimator = new VisibilityAnimator() {
        @Override
        protected final long getDuration() {
            // 0 ms during the initial hide in onCreate, 375 ms otherwise.
            return instantAnimation ? 0L : 375L;
        }

        @Override
        protected final ValueAnimator getHideAnimator() {
            // Before the first layout pass the view height is still 0. Measuring with 0, 0
            // (unspecified) gives its natural height instead.
            int height = statusBar.getHeight();
            if (height == 0) {
                statusBar.measure(0, 0);
                height = statusBar.getMeasuredHeight();
            }

            // In case of something going wrong and the height turn out to be 0, the status bar might still show a little chunk
            // and it can't be avoided.
            return ObjectAnimator.ofFloat(statusBar, "translationY", height != 0 ? -height : -100f);
        }

        @Override
        protected final ValueAnimator getShowAnimator() {
            return ObjectAnimator.ofFloat(statusBar, "translationY", 0f);
        }

        @Override
        protected final void onHidden() {
        }
    };

    protected abstract Class getLauncherActivityClass();

    enum Orientation {
        LANDSCAPE, PORTRAIT
    };

    protected Orientation orientation;
    private Long openTime;

    protected PlaceHolderHelper placeHolderHelper;

    protected GridView gridView;
    protected BaseAdapter listAdapter;
    private CachePolicy<T> cachePolicy;

    protected PipelineLruCache<T> pipelineCache;

    protected ImageProcessPipelineFactory<T> pipelineFactory;

    protected MediaStoreHelper mediaStoreHelper;

    protected MediaItemDao mediaItemDao;

    protected TagDao tagDao;

    protected RestClient restClient;

    protected NetworkConnectivity networkConnectivity;

    protected ActiveAccountAccessor activeAccountAccessor;

    protected UIClickMetrics profiler;

    protected CollectionListActivityParams activityParams;

    protected GridStatus<T> statusTracker;

    private ActivityIndicatorCheckThread activityIndicatorCheckThread;

    /** Invoked the first time view is touched */
    protected void onTouchView(final View v) {

    }

    /**
     * Invoked when the view is no longer touched.
     *
     * @param v
     *            The view thats untouched
     */
    protected void onStopTouchingView(final View v) {

    }

    /**
     * Initializes pipeline manager, fling velocity, grid view, and adapter.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BeanAwareApplication) getApplication()).clearAllActivities();

        setActivityContentView();
        
        profiler = getApplicationBean(Keys.UI_METRICS_PROFILER);

        // check to see if we started in landscape or portrait mode
        orientation = getResources().getInteger(R.integer.ORIENTATION) == 0 ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
        statusBar = findViewById(activityParams.collection_list_status_bar);
        statusBarAnimator.setView(statusBar);
        // Hide the status bar without animation so it never shows at startup. The flag is cleared
        // right after so later hides animate.
        instantAnimation = true;
        statusBarAnimator.hide();
        instantAnimation = false;

        BeanFactory beanFactory = getApplicationBeanFactory();
        mediaItemDao = beanFactory.<MediaItemDao>getBean(Keys.MEDIA_ITEM_DAO);
        tagDao = beanFactory.<TagDao>getBean(Keys.TAG_DAO);
        setupContextBar();
        restClient = beanFactory.<RestClient>getBean(Keys.REST_CLIENT);
        mediaStoreHelper = beanFactory.<MediaStoreHelper>getBean(Keys.MEDIA_STORE_HELPER);
        networkConnectivity = beanFactory.<NetworkConnectivity>getBean(Keys.NETWORK_CONNECTIVITY);
        activeAccountAccessor = beanFactory.<ActiveAccountAccessor>getBean(Keys.ACCOUNT_ACCESSOR);

        // statusTracker must exist before cachePolicy and the indicator thread are built, since
        // both receive it.
        initStatusTracker();

        gridView = (GridView) findViewById(R.id.gridView);
        KindleFrameworkDependencyInjector.inject(this);

        // show camera icon if the device has camera
        View cameraButton = findViewById(activityParams.camera_button);
        if(cameraButton != null) {
            if(CameraUtils.isCameraAvailable(this)) {
                cameraButton.setVisibility(View.VISIBLE);
            }
        }

        // Must run before the cache is built, because pipelineFactory is passed into
        // PipelineLruCache.
        initPipelineFactory();

        int numberOfAlbumColumns = getResources().getInteger(R.integer.GRID_ALBUM_NUM_COLUMNS);
        pipelineCache = new PipelineLruCache<T>(numberOfAlbumColumns, pipelineFactory);

        // indicate placeholder images
        GallerySicsConfig albumConfig = GallerySicsConfig.BG_CONFIG;
        sicsManager.initCache(albumConfig);
        placeHolderHelper = new PlaceHolderHelper(getApplicationContext(), sicsManager.getSicsCache(albumConfig.getCacheName()));
        placeHolderHelper.startRequest();

        initListAdapter();

        // Needs pipelineCache, listAdapter and statusTracker, so it must come after
        // initListAdapter().
        cachePolicy = new CachePolicy<T>(pipelineCache, listAdapter, numberOfAlbumColumns, statusTracker);
        gridView.setOnScrollListener(cachePolicy);
        gridView.setRecyclerListener(cachePolicy);

        // This observer calls updateNoContentOverlay(), which resets cachePolicy. It is registered
        // only after cachePolicy exists and before setAdapter, so the first data change is already
        // seen.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public final void onChanged() {
                updateNoContentOverlay();
            }
        });

        gridView.setAdapter(listAdapter);

        // limit the fling velocity of the grid through the hidden AbsListView field
        try {
            // The fling limit lives in a private AbsListView field that platform builds need not
            // declare. If the lookup or write fails, the grid keeps its default velocity and only
            // a warning is logged.
            Field maxVelocityField = AbsListView.class.getDeclaredField("mMaximumVelocity");
            maxVelocityField.setAccessible(true);
            maxVelocityField.set(gridView, 4000);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            Log.w(TAG, "Failed to limit library fling velocity: ", e);
        }
        setChromeBarBackground(this, 0);

        final TouchStateMachine machine = new TouchStateMachine();
        machine.registerGestureListener(new CollectionListGestureListener(gridView, new CollectionListGestureListener.ClickHandler() {
            @Override
            public final void touchViewUIUpdate(View view) {
                onTouchView(view);
            }

            @Override
            public final void untouchViewUIUpdate(View view) {
                onStopTouchingView(view);
            }
        }));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GridActivity.this.onClick(view, position);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GridActivity.this.onLongClick(view, position);
                // Returning true consumes the long press, so onItemClick does not fire for the
                // same touch.
                return true;
            }
        });

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // While the context menu is shown, touches do not drive the gesture state machine.
                if (!contextMenuVisible) {
                    machine.onTouchEvent(event);
                }

                // Returning false leaves the event to the grid, so scrolling and item clicks still
                // work alongside the gesture listener.
                return false;
            }
        });

        setupActionBar();

        activityIndicatorCheckThread = new ActivityIndicatorCheckThread(this, statusTracker, getApplicationBean(Keys.NETWORK_CONNECTIVITY));
        activityIndicatorCheckThread.start();

        Intent launchIntent = getIntent();
        if(AdLaunchHelper.isAdLaunch(launchIntent)) {
        	// process the ad
        	AdLaunchHelper.process(launchIntent);

        	// log the ad launch
        	AdLaunchHelper.logLaunchMetric(getApplicationBean(Keys.LAUNCH_SOURCE_PROFILER), launchIntent);

        }
    }

    protected void updateNoContentOverlay() {
        // Every data change resets the cache policy before the overlay is updated. The overlay may
        // still be null, so both branches check it.
        cachePolicy.reset();
        if (listAdapter.getCount() == 0) {
            synchronized (this) {
                if (noContentOverlay != null) {
                    noContentOverlay.showNoContentMode(150L, getContentMode());
                }
            }
        } else {
            if (noContentOverlay != null) {
                noContentOverlay.hide();
            }
        }
    }

    abstract protected NoContentOverlay.ContentMode getContentMode();

    protected void initStatusTracker() {
        statusTracker = new GridStatus<T>();
    }

    protected void setTitle(String fragmentLabel) {}

    protected void setupActionBar() {}

    public abstract void setActivityContentView();

    protected void setupContextBar() {}

    protected abstract void initPipelineFactory();

    protected abstract void initListAdapter();

    /**
     * Returns the width of the images we show in the photo grid.
     */
    public static int calculateImageWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Resources res = context.getResources();
        int numColumns = res.getInteger(R.integer.GRID_ALBUM_NUM_COLUMNS);
        int sidePadding = res.getDimensionPixelSize(R.dimen.GRID_ALBUM_SIDE_PADDING);
        int horizontalSpacing = res.getDimensionPixelSize(R.dimen.GRID_ALBUM_HORIZONTAL_SPACING);
        int screenWidth = displayMetrics.widthPixels;

        int orientation = res.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth -= res.getDimensionPixelSize(R.dimen.SOFT_KEYS_BAR_HEIGHT);
        }

        // Padding on both sides and the gaps between columns are subtracted, then split evenly.
        // Integer division drops the remainder. Example: width 800, padding 10, spacing 5, 4
        // columns gives (800 - 20 - 15) / 4 = 191. In landscape the soft keys bar height is
        // subtracted from the width first.
        return (screenWidth - 2 * sidePadding - (numColumns - 1) * horizontalSpacing) / numColumns;
    }

    /**
     * Saving scroll position for later use
     *
     * @param saveStateBundle
     *            Bundle to save scroll position into
     */
    @Override
    protected void onSaveInstanceState(Bundle saveStateBundle) {
        super.onSaveInstanceState(saveStateBundle);
        // Only the first visible position is saved. The exact pixel offset within that row is not
        // kept.
        saveStateBundle.putInt(SCROLL_POSITION_KEY, gridView.getFirstVisiblePosition());
    }

    /**
     * Restores the saved scroll position of the grid view, applying it in a
     * later post to the grid view.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Falls back to 0, the top, when no position was saved.
        final int fScrollPos = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
        // Posted so the selection is applied after the grid has its adapter and has laid out.
        // Setting it directly here may be overridden by the first layout.
        gridView.post(new Runnable() {
            @Override
            public final void run() {
                gridView.setSelection(fScrollPos);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the FTUE is launched, resume does not restart the indicator thread, start the
        // timer or refresh the overlay.
        if (!ftueLaunched) {
            activityIndicatorCheckThread.onResume();
            openTime = System.currentTimeMillis();
            updateNoContentOverlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, even when onResume skipped the matching onResume call.
        activityIndicatorCheckThread.onPause();

        // track time spent in this view
        if ( openTime != null) {
            profiler.trackTimer(this.getOpenEvent(), System.currentTimeMillis() - openTime);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        activityIndicatorCheckThread.onDestroy();
    }

    protected abstract Enum<?> getOpenEvent();

    /*
     * Common Intent launcher executions for library views.
     */

    /**
     * Launch the collection view for the given {@link Tag}
     *
     * @param tag
     *            the {@link Tag} of the collection the user clicked on
     */
    public final void launchCollectionViewActivity(Tag tag) {
        Intent intent = createLauncherActivityIntent();
        // The camera roll tag opens as the LOCAL media property rather than as a tag.
        if (tag.getObjectId().equals(ObjectID.getCameraRollTagId())) {
            intent.putExtra("mediaProperty", CommonMediaProperty.LOCAL.toString());
        } else {
            intent.putExtra("mediaTag", tag);
        }
        startPhotosIntent(intent);
    }

    /**
     * Launch the collection view for the given {@link MediaType}
     *
     * @param mediaType
     *            the {@link MediaType} of the collection the user clicked on
     */
    public final void launchCollectionViewActivity(MediaType mediaType) {
        Intent albumInfoViewIntent = createLauncherActivityIntent();
        albumInfoViewIntent.putExtra("mediaType", mediaType.name());
        startPhotosIntent(albumInfoViewIntent);
    }

    /**
     * Launch the collection view for the given {@link MediaProperty}
     *
     * @param mediaProperty
     *            The {@link MediaProperty} to display contents of
     */
    public final void launchCollectionViewActivity(MediaProperty mediaProperty) {
        Intent intent = createLauncherActivityIntent();
        intent.putExtra("mediaProperty", mediaProperty.toString());
        startPhotosIntent(intent);
    }

    /**
     * Launch the collection view for ALL photos
     */
    public final void launchCollectionViewAllPhotos() {
        Intent intent = createLauncherActivityIntent();
        startPhotosIntent(intent);
    }

    private Intent createLauncherActivityIntent() {
        Intent intent = new Intent(this, getLauncherActivityClass());
        // Every collection launch from this grid uses this internal action.
        intent.setAction("com.amazon.photos.INTERNAL");
        return intent;
    }

    protected void startPhotosIntent(Intent intent) {
        // All collection launches are marked as coming from this grid and are counted as
        // navigation before the activity starts.
        intent.putExtra("com.amazon.photos.FROM_CLA", true);
        getApplicationBean(Keys.NAVIGATION_METRICS).onNavigateToCollection();
        startActivity(intent);
        overridePendingTransition(R.anim.collection_list_to_gallery_enter, R.anim.collection_list_to_gallery_exit);
    }

    /*
     * Common callbacks to be implemented by library views
     */

    /**
     * Called when a collection item in the grid view is clicked/tapped
     *
     * @param v
     *            the (tapped) view of the collection cell.
     * @param position
     *            position in the listAdapter of the tapped view
     */
    protected void onClick(final View v, final int position) {

    }

    public void onLongClick(final View v, final int position) {

    }

    /*
     * Common behaviour across Android Library Views.
     */

    // Open the settings page, or warn that it is unavailable in demo mode.
    public final void requestSettingsPage() {
        // In demo mode the settings page is not opened. A warning is shown instead.
        if(photosDemoManager.isInDemoMode()) {
            photosDemoManager.showWarningForUnavailableAction(this);
        } else {
            AboutMenu.launchSettingsPage(this, activityParams.settingsActivityClass);
        }
    }
}
