/*
 * Runs the photo viewer screen and ties the shared GlobalScope objects to the Android lifecycle.
 * onCreate registers the activity with GlobalScope, builds the StateManager, GL view and context
 * menu, and gives ShareManager the progress handler. Each onResume checks parental controls, picks
 * an IntentMode from the current intent, builds the matching configuration and layout, and then
 * binds SennaService from a posted runnable. onPause undoes most of this: it records metrics,
 * unbinds the service, hides dialogs, cancels sharing, can save state to the "SharedPrefs"
 * preferences, and shuts the StateManager down. Menu items, button handlers and sharing callbacks
 * turn user actions into StateManager navigation, registry operations, dialogs and activities
 * started for result, which onActivityResult routes by IntentCallbackCode ordinal.
 */
package com.amazon.photos.display;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.GlobalControlSettingsProvider;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazon.dcp.snds.SNDSClient;
import com.amazon.dcp.snds.SNDSConstants;
import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.InjectedActivity;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.authentication.AccountStateReceiver;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.configuration.AbstractConfiguration;
import com.amazon.photos.display.configuration.Carousel;
import com.amazon.photos.display.configuration.Gallery;
import com.amazon.photos.display.configuration.Main;
import com.amazon.photos.display.configuration.Picker;
import com.amazon.photos.display.configuration.Preview;
import com.amazon.photos.display.configuration.Resume;
import com.amazon.photos.display.configuration.RetailDemo;
import com.amazon.photos.display.controller.AbstractController;
import com.amazon.photos.display.gl.GLRenderer;
import com.amazon.photos.display.gl.TextureCache;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.SimpleStateChangeListener;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.display.views.ChromeMenuBar;
import com.amazon.photos.display.views.SplashScreen;
import com.amazon.photos.display.views.ViewHelper;
import com.amazon.photos.layout.LayoutSort;
import com.amazon.photos.log.TrapzLogger;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.operations.AbstractOperation;
import com.amazon.photos.operations.DeleteOperation;
import com.amazon.photos.operations.DownloadOperation;
import com.amazon.photos.provider.ErrorCode;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.service.SennaService;
import com.amazon.photos.service.http.SennaClient;
import com.amazon.photos.service.http.SndsNoLinkedFacebookAccountException;
import com.amazon.photos.service.http.TerminalException;
import com.amazon.photos.share.ShareCode;
import com.amazon.photos.share.ShareManager;
import com.amazon.photos.share.SharingCallBack;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * finishSharing and sharingError are the SharingCallBack methods, and each dismisses
 * progressDialog first; onPhotoSelected and onPhotoLoaded drive the single-photo flow that ends
 * the activity with a result.
 */
@ParametersAreNonnullByDefault
public class PhotoViewActivity extends InjectedActivity implements Selectable, SharingCallBack {

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog; share() picks
     * the spinner for exactly one item and the horizontal bar for several.
     */
    private static final int SHARE_UNDETERMINATE_DIALOG = 0;
    /**
     * Used for multi-item shares; share() sets the dialog's max to the item count so handler
     * messages can advance it.
     */
    private static final int SHARE_PROGRESS_DIALOG = 1;
    /**
     * Bundle key that handler reads as the number of items processed so far; the value is clamped
     * to the dialog's max.
     */
    public static final String PROGRESS = "PROGRESS";

    private static final String TAG = "PhotoViewActivity";
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread after the current lifecycle callback returns; resume and pause defer metrics
     * and service work this way.
     */
    private final Handler msgHandler = new Handler();
    /**
     * Stays -1 until setupLayout reads a cached height from preferences or measures the window
     * after layout; getStatusBarHeight exposes it as is.
     */
    private int statusBarHeight = -1;

    private GLView glView;

    /**
     * Created in onCreate and used by nearly every handler below; onPause and
     * onConfigurationChanged still check it for null before use.
     */
    public StateManager stateManager;

    /**
     * Points at whichever share dialog onCreateDialog built most recently; handler, share,
     * finishSharing, sharingError and onPause all act on this one reference.
     */
    @CheckForNull
    private ProgressDialog progressDialog;

    /**
     * Given to ShareManager in onCreate as its progress handler; for example, with a max of 3 and
     * PROGRESS 5 the bar is set to 3.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull final Message msg) {
            // The field is read once into a local so the null check and the setProgress call act
            // on the same dialog even if onCreateDialog replaces it meanwhile.
            final ProgressDialog pDialog = progressDialog;
            if (pDialog != null) {
                int total = msg.getData().getInt(PROGRESS);
                pDialog.setProgress(Math.min(total, pDialog.getMax()));
            }
        }
    };

    /**
     * Built in onCreate with the operation registry and StateManager; it is hidden on pause, on
     * back presses while visible and on configuration changes.
     */
    private ContextMenu contextMenu;

    /**
     * Sets up {@code OperationRegistry}, {@code StateManager}, {@code GlobalScope}
     *
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");
        // The previously active activity is handed to destroyActiveActivity before this instance
        // is registered, so GlobalScope only ever holds this instance as active after onCreate.
        GlobalScope.getInstance().destroyActiveActivity();
        GlobalScope.getInstance().setActiveActivity(this);

        final WindowManager wm = getWindowManager();
        final Display display = wm.getDefaultDisplay();
        // DisplayMetrics must know the display before any view or controller sizes itself;
        // onConfigurationChanged repeats this call after rotation.
        DisplayMetrics.setDisplay(this, display);

        stateManager = GlobalScope.getInstance().createStateManager();

        // Is this the correct place to create a SurfaceView?
        glView = GlobalScope.getInstance().createGLView(activityScope);
        // The GL view gets the StateManager here, and initStateManager later also gives the
        // StateManager this view and hands it to every controller.
        glView.setStateManager(stateManager);

        // The registry receives the StateManager before the ContextMenu below is built around the
        // same registry.
        GlobalScope.getInstance().createOperationRegistry().setStateManager(stateManager);

        contextMenu = new ContextMenu(this, GlobalScope.getInstance().createOperationRegistry(), stateManager);

        // ShareManager.getInstance is only used after initialize has been given this activity; the
        // handler then receives its progress messages.
        ShareManager.initialize(this);
        ShareManager.getInstance().setHandler(handler);

        Log.v("Run", "Started activity");
    }

    private boolean isEngineeringBuild(final Context ctx) {
        // Engineering builds are recognised only by "_eng_" in Build.VERSION.INCREMENTAL; this
        // gates the debug menu in onPrepareOptionsMenu.
        return Build.VERSION.INCREMENTAL.contains("_eng_");
    }

    /**
     * Null until setupLayout first runs; once set, together with glView still having a parent, it
     * tells setupLayout that the layout already exists.
     */
    @CheckForNull
    private ChromeMenuBar chromeMenuBar;

    /**
     * Sets up chrome menu bar based on initial View mode.
     */
    private void setupLayout(final AbstractConfiguration configuration) {
        // setupLayout runs on every resume through initStateManager, so this branch handles every
        // resume after the first by reusing the existing layout tree.
        if (chromeMenuBar != null && glView.getParent() != null) {
            // This is not the first time we've called setupLayout!  GLView's parent is still set from last time.
            // Just re-attach the Listeners and bring to the front.  No need to re-inflate or re-setContentView().
            final RelativeLayout topLayout = (RelativeLayout) glView.getParent();
            chromeMenuBar.attachListeners();
            topLayout.bringToFront();

        } else {
            // first time initialization.  inflate the chrome menu, create ChromeMenuBar, set content view.
            final RelativeLayout topLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.chrome_menu_bar, null);

            chromeMenuBar = new ChromeMenuBar(stateManager, this, topLayout, configuration);
            // Index 0 places the GL surface first among the layout's children, so the chrome views
            // inflated from chrome_menu_bar are drawn on top of it.
            topLayout.addView(glView, 0);
            topLayout.bringToFront();

            setContentView(topLayout);

            // status bar height - need to account for system status bar when laying out chrome menu bars
            if(this.getSharedPreferences("SharedPrefs",0).contains("StatusBar")) {
                // The default of 0 never applies here because contains() was checked first.
                statusBarHeight = this.getSharedPreferences("SharedPrefs",0).getInt("StatusBar",0);
                if(chromeMenuBar != null) {
                    chromeMenuBar.setTopSpacerHeight(statusBarHeight);
                }
                DisplayMetrics.setStatusBarHeight(statusBarHeight);
                Log.v(TAG,"Cached value: statusbar = " + statusBarHeight);

                // ensure we are showing system chrome
                this.setSystemFlags();
            } else {
                // clear any flags we might have set previously (layout limits, fullscreen)
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // force the status bar to show while it is measured
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

                // post a request to measure statusbar height
                topLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        statusBarHeight = r.top;
                        Log.v(TAG,"Calculated statusBarHeight = " + statusBarHeight);

                        // cache status bar height
                        if(statusBarHeight > 0) {

                            // commit() writes synchronously here, unlike the apply() calls in
                            // onPause.
                            getSharedPreferences("SharedPrefs", 0).edit().putInt("StatusBar", statusBarHeight).commit();
                        }

                        // re-clear the force-not-fullscreen flag
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                        // give this value to chrome menu bar
                        if(chromeMenuBar != null) {
                            chromeMenuBar.setTopSpacerHeight(statusBarHeight);
                        }
                        DisplayMetrics.setStatusBarHeight(statusBarHeight);

                        // ensure we are still showing system chrome
                        setSystemFlags();
                    }
                });
            }
        }
    }

    /**
     * Helper routine for toggling chrome
     */
    private void setSystemFlags() {
        // The window's attributes object is changed and then passed back to setAttributes, because
        // changing the copy alone does not update the window.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.systemUiVisibility = 48;
        // setFlags with value 0 and mask FLAG_FULLSCREEN clears only that bit and leaves other
        // window flags unchanged.
        getWindow().setFlags(0,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Return our status bar height.
     * @return height in px of statusbar, or -1 if it has not been determined yet
     */
    public int getStatusBarHeight() {
        // Callers must handle -1, which means neither the cache nor the post-layout measurement
        // has produced a height yet.
        return statusBarHeight;
    }

    /**
     * Creates appropriate configuration per Intent.
     */
    private void initStateManager(@NonNull final IntentMode intentMode, @NonNull final DataSource dataSource) {
        Log.v(TAG, "Init State Manager");
        // In RESUME mode the state stack is kept, so navigation history survives returning to the
        // activity; every other mode starts from an empty stack.
        if (intentMode != IntentMode.RESUME) {
            stateManager.clearStateStack();
        }
        stateManager.setSurfaceView(glView);

        final AbstractConfiguration configuration;

        // NORMAL has no case of its own and, like any other value, falls to the default Main
        // configuration; only Picker and Main receive the data source.
        switch (intentMode) {
        case PICKER:
            Log.d(TAG, "Selection Mode");
            configuration = new Picker(this, stateManager, contextMenu, dataSource);
            break;

        case PREVIEW:
            Log.d(TAG, "Viewing Mode");
            configuration = new Preview(this, stateManager, contextMenu);
            break;

        case CAROUSEL:
            Log.d(TAG, "Carousel Mode");
            configuration = new Carousel(this, stateManager, contextMenu);
            break;

        case RESUME:
            Log.d(TAG, "Resume Mode");
            configuration = new Resume(this, stateManager, contextMenu);
            break;

        case GALLERY_VIEW:
            Log.d(TAG, "Gallery Mode");
            configuration = new Gallery(this, stateManager, contextMenu);
            break;

        case RETAIL_DEMO:
            Log.d(TAG, "Retail Demo Mode");
            configuration = new RetailDemo(this, stateManager, contextMenu);
            break;

        default:
            Log.d(TAG, "Normal Mode");
            configuration = new Main(this, stateManager, contextMenu, dataSource);
        }

        // The order matters: the StateManager holds the configuration before setupLayout hands it
        // to ChromeMenuBar, and init() runs only after the layout exists.
        stateManager.setConfiguration(configuration);
        setupLayout(configuration);
        configuration.init();

        // Controllers are fetched after configuration.init(), and each one gets the same GL view
        // the StateManager uses.
        final Map<ViewMode, AbstractController> controllers = stateManager.getControllers();
        for (final AbstractController controller : controllers.values()) {
            controller.setSurfaceView(glView);
        }

        // The preload helper is re-pointed at the StateManager on every call, so it always follows
        // the current one.
        final PreloadHelper preloadHelper = GlobalScope.getInstance().createPreloadHelper();
        preloadHelper.setStateManager(stateManager);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // The check runs on every resume, not only at launch, so a later change to parental
        // controls also takes effect.
        if (isBlockedByParentalControls()) {
            promptBlockedByParentalControls();
        } else {
            resumeApplication();
        }
    }

    private boolean isBlockedByParentalControls() {
        GlobalControlSettingsProvider pc = new GlobalControlSettingsProvider(this);
        // Blocked only when the PIN is on and the "content.gallery" permission is false; with the
        // PIN off, access is always allowed.
        return pc.isPINOn() && !pc.getPermissionValue("content.gallery");
    }

    private void promptBlockedByParentalControls() {
        Log.i(TAG,  "Parental controls blocking Photos launch, prompting. Will finish.");

        // The intent is limited to a single package with setPackage, and the extras name the
        // permission and library being asked about.
        Intent pcIntent = new Intent("com.lab126.settings.CHECK_ACCESS")
                .putExtra("com.lab126.settings.PERMISSION_NAME", "protect.settings.content_libraries")
                .putExtra("com.lab126.settings.PERMISSION_LIBRARY_NAME", "content.gallery")
                .setPackage("com.lab126.parentalcontrols");

        startActivityForResult(pcIntent, IntentCallbackCode.PC.ordinal());

        // finish() runs right after the launch, so this activity does not wait for the answer; the
        // next launch runs the check again.
        finish();
    }

    private void resumeApplication() {
        final SharedPreferences settings = getSharedPreferences("SharedPrefs", 0);
        // The saved data source defaults to the StateManager's current one, so the first run uses
        // it; after that it is whatever onPause last saved.
        final String lastDataSource = settings.getString("DataSource", stateManager.getDataSource().toString());
        GlobalScope.getInstance().createAggregatedMetricsCollector().startSessionTimer();

        DataSource dataSourceToUse = DataSource.CLOUD;

        if (lastDataSource != null) {
            dataSourceToUse = DataSource.valueOf(lastDataSource);
        }

        final Intent i = getIntent();
        // The mode is read before the action is rewritten below, so only the first resume after a
        // new intent uses the launching action.
        final IntentMode intentMode = getIntentMode(i);

        initStateManager(intentMode, dataSourceToUse);
         // Later resumes of this activity are treated as resume mode.
         getIntent().setAction("com.amazon.photos.intents.resume");

        // The GL view resumes only after initStateManager has attached it to the layout and the
        // controllers.
        glView.onResume();
        GlobalScope.getInstance().setActivityVisible(true);

        // The renderer gets the chrome bar's activity indicator only when the bar exists; onPause
        // sets it back to null.
        final GLRenderer renderer = GlobalScope.getInstance().createRenderer();
        if (chromeMenuBar != null) {
            renderer.setActivityIndicator(chromeMenuBar.getActivityIndicator());
        }

        final PhotoViewActivity activity = this;
        // This work is posted so onResume returns first; it resets per-session metrics and then
        // binds SennaService.
        msgHandler.post(new Runnable() {
            @Override
            public void run() {
                /**
                 * Reset the Metrics object for every session
                 */
                GlobalScope.getInstance().createMetrics().reset();
                GlobalScope.getInstance().createAggregatedMetricsCollector().updateDeviceName();
                GlobalScope.getInstance().createStateChangeMetricsCollector().register();

                // Bind to Senna service

                Intent sennaServiceIntent = new Intent(activity, SennaService.class);
                // A new connection is made on every resume; sennaService stays null until
                // onServiceConnected runs, so deleteDatabase and onPause check it first.
                sennaServiceConnection = PhotoViewActivity.this.createServiceConnection();
                PhotoViewActivity.this.bindService(sennaServiceIntent, sennaServiceConnection, Context.BIND_AUTO_CREATE );
            }
        });
    }

    /**
     * Shutdown global singletons that manage metadata and data.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // The posted runnable runs after onPause has returned, so the session timer stops and
        // metrics are recorded after the synchronous teardown below.
        msgHandler.post(new Runnable() {
            @Override
            public void run() {
                GlobalScope.getInstance().createAggregatedMetricsCollector().stopSessionTimer();

                Log.i(TAG,  "Record all aggregated timers");
                GlobalScope.getInstance().createAggregatedMetricsCollector().recordTimers();
                Log.i(TAG,  "Record all aggregated counters");
                GlobalScope.getInstance().createAggregatedMetricsCollector().recordCounters();
                GlobalScope.getInstance().createStateChangeMetricsCollector().clearState();
                GlobalScope.getInstance().createStateChangeMetricsCollector().unregister();

                try {
                    SennaService sennaService = getSennaService();
                    // Unbinding happens only once the connection has delivered a service; any
                    // exception from unbindService is logged so the rest of the pause is not
                    // interrupted.
                    if(sennaService != null) {
                        unbindService(sennaServiceConnection);
                    }
                }
                catch( Exception e ) {
                    Log.ex(TAG, "Failed to unbind SennaService", e);
                }
            }
        });

        super.onPause();
        // The GL view pauses after the superclass; the context menu and share dialog are hidden so
        // none survive into the paused state.
        glView.onPause();
        if (contextMenu != null) {
            contextMenu.hideMenu();
        }
        GlobalScope.getInstance().setActivityVisible(false);
        GlobalScope.getInstance().createRenderer().setActivityIndicator(null);
        if (progressDialog != null) {
            progressDialog.hide();
        }
        // Any share in progress is cancelled because its progress dialog has just been hidden and
        // its result would have nowhere to go.
        ShareManager.getInstance().cancelCurrentShare();
        ViewHelper.shutdown();

        NetworkExecutor.getInstance().disableForeground();

        // evict any unused textures before we shutdown
        GlobalScope.getInstance().createRenderer().trimTextureCache();

        try {
            if (stateManager != null) {

                // serialized state of album / photo
                if (stateManager.isInitialized() && stateManager.getConfiguration().serializeOnPause()) {

                    // save current data source
                    final SharedPreferences settings = getSharedPreferences("SharedPrefs", 0);
                    // apply() writes the value in the background, so onPause does not wait for the
                    // disk.
                    settings.edit().putString("DataSource", stateManager.getDataSource().toString()).apply();

                    Log.d(TAG, "Serializing StateManager and saving to shared preferences");
                    final String stateMgrState = stateManager.serialize();
                    settings.edit().putString("SavedState", stateMgrState).apply();
                }
                // Shutdown runs whether or not state was saved; afterwards a configuration that
                // exits on pause finishes the activity.
                stateManager.shutdown();

                final AbstractConfiguration conf = stateManager.getConfiguration();
                if (conf != null && conf.exitOnPause()) {
                    finish();
                }
            }
        } catch (IllegalStateException ise) {
            // state stack will throw if nothing is on the state stack.
            Log.ex(TAG, "State never initializd, no state to shutdown", ise);
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Only logs; this activity rebuilds its state from the "SharedPrefs" preferences and the
        // resume action rather than from the bundle.
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull final Menu menu) {
        boolean result = true;
        Log.v(TAG, "onPrepareOptionsMenu");
        // In picker mode the method returns false, so no options menu is shown; in every other
        // mode the menu is cleared and rebuilt on each call.
        if (getIntentMode(getIntent()) != IntentMode.PICKER) {
            menu.clear();
            final ViewMode viewMode = stateManager.getCurrentState().getViewMode();
            final DataSource dataSource = stateManager.getDataSource();

            if ((viewMode == ViewMode.ALBUM_COVER_VIEW) || (viewMode == ViewMode.ALBUM_VIEW)) {
                getMenuInflater().inflate(R.menu.overlay_album_view_menu, menu);

                // The sort item shows the opposite order: when the current order is NAME_ASC it
                // offers date, and otherwise it offers name; onMenuSort relies on this by
                // comparing the title.
                final MenuItem sortMenuItem = menu.findItem(R.id.menu_sort);
                if (viewMode == ViewMode.ALBUM_COVER_VIEW) {
                    // show/hide facebook import depending on datasource + amazon login status

                    final MenuItem fbImportMenu = menu.findItem(R.id.overflow_menu_fb_import);
                    if (fbImportMenu != null) {
                        // The import item is shown only for the CLOUD data source with an account
                        // present on the device.
                        fbImportMenu.setVisible(DataSource.CLOUD == dataSource && AmazonAccountManager.hasAmazonAccount(this));
                    }

                    /* Setup the sort options menu item */
                    if (sortMenuItem != null) {
                        final LayoutSort currentSortOrder = stateManager.getAlbumCoverViewSortOrder();
                        if (currentSortOrder == LayoutSort.NAME_ASC) {
                            sortMenuItem.setTitle(R.string.adrive_photosclient_fire_overflow_sort_date);
                        } else {
                            sortMenuItem.setTitle(R.string.adrive_photosclient_fire_overflow_sort_name);
                        }
                        sortMenuItem.setVisible(true);
                    }
                } else if (sortMenuItem != null) {
                    sortMenuItem.setVisible(false);
                }
            } else if ((viewMode == ViewMode.SINGLE_VIEW) || (viewMode == ViewMode.ZOOM_VIEW)) {
                getMenuInflater().inflate(R.menu.overlay_single_view_menu, menu);
                final MenuItem saveMenuItem = menu.findItem(R.id.overflow_menu_save_to_device);
                // Saving to the device is offered only when viewing cloud photos, since local
                // photos are already there.
                saveMenuItem.setVisible(stateManager.getDataSource() == DataSource.CLOUD);
            }

            // isUserAMonkey is true under the automated monkey test tool, which keeps random input
            // out of the debug actions.
            if (isEngineeringBuild(this) && !ActivityManager.isUserAMonkey()) {
                getMenuInflater().inflate(R.menu.overlay_debug_menu, menu);
                final MenuItem toggleLogs = menu.findItem(R.id.toggle_logs);
                // The titles report the current value, so choosing the item switches to the other
                // state.
                toggleLogs.setTitle("Toggle Logs: (currently " + (Log.isDebug ? "enabled" : "disabled") + ")");

                final MenuItem toggleCacheMegaOrMicro = menu.findItem(R.id.cache_size);
                toggleCacheMegaOrMicro.setTitle((TextureCache.isCacheMicro() ? "Enable MegaCache" : "Enable MicroCache"));
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns false when no account is registered; otherwise it reports the SNDS link state of the
     * social account type used here for that account.
     */
    public boolean getSNDSFacebookStatus() {
        SNDSClient clientSNDS = new SNDSClient(this);
        AmazonAccountManager amazonAccountManager = new AmazonAccountManager(this);
        // check amazon account is linked
        Account account = amazonAccountManager.getAmazonAccount();

        if (account != null) {
            return clientSNDS.isSocialNetworkAccountLinked(account, SNDSConstants.SocialNetworkType.FACEBOOK);
        }

        return false;
    }

    /**
     * Does nothing without an account; otherwise it marks the social account as not linked on this
     * device.
     */
    public void unlinkFacebookFlagFromDevice() {

        SNDSClient clientSNDS = new SNDSClient(this);
        AmazonAccountManager amazonAccountManager = new AmazonAccountManager(this);
        // check amazon account is linked
        Account account = amazonAccountManager.getAmazonAccount();

        if (account != null) {
            clientSNDS.setSocialNetworkAccountLinkStatus(this, account, SNDSConstants.SocialNetworkType.FACEBOOK, false);
        }
    }

    public void launchFacebookSettingsPage() {
        Intent i = new Intent("com.amazon.kindle.otter.settings.LinkSocialNetwork");
        i.putExtra("SOCIAL_NW_PROVIDER", "FACEBOOK_ACCOUNT");
        // The result comes back with the FACEBOOK_IMPORT code, where onActivityResult checks the
        // link again and starts the import only if it is now linked.
        startActivityForResult(i, IntentCallbackCode.FACEBOOK_IMPORT.ordinal());
    }

    public void launchRegisterSettingsPage(final View view) {
        final Intent i = new Intent("com.amazon.dcp.sso.AddAccount");
        // The REGISTRATION result starts the first sync and notifies the splash screen.
        startActivityForResult(i, IntentCallbackCode.REGISTRATION.ordinal());
    }

    /**
     * Navigate back to the root view if the configuration allows breadcrumb taps
     */
    public void navigateBackToHome(final View v) {
        final AbstractConfiguration configuration = stateManager.getConfiguration();
        // A stack size of 1 means the root is already shown, so nothing happens there.
        if ((configuration.hasBreadcrumbTap()) && stateManager.getStateStackSize() > 1) {
            stateManager.navigateToRoot();
        }
    }

    public void navigateBackToAlbum(final View v) {
        final AbstractConfiguration configuration = stateManager.getConfiguration();
        // Unlike navigateBackToHome, there is no stack-size check here; only the configuration's
        // breadcrumb flag gates it.
        if (configuration.hasBreadcrumbTap()) {
            stateManager.navigateToAlbumView();
        }
    }

    public void onFacebookLinkClick(@CheckForNull final View v) {
        String okButtonText = getResources().getString(R.string.adrive_photosclient_fire_alert_dialog_positive);
        String cancelButtonText = getResources().getString(R.string.adrive_photosclient_fire_alert_dialog_negative);
        String title = getResources().getString(R.string.adrive_photosclient_fire_facebook_import_confirm_title);

        final Activity activity = this;
        new AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The import proceeds only when promptIfOffline returns false; without a
                    // linked account the settings page is opened instead, and the import follows
                    // from onActivityResult.
                    if (!GlobalScope.getInstance().createDeviceStateManager().getNetworkManager().promptIfOffline(activity, true)) {
                        if (!getSNDSFacebookStatus()) {
                            launchFacebookSettingsPage();
                        } else {
                            importFacebookPhotos();
                            dialog.dismiss();
                        }
                    }

                }
            })
            .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Shows a progress dialog, sends the import request from SennaClient through NetworkExecutor,
     * and replaces the progress dialog with a result dialog when the request finishes.
     */
    private void importFacebookPhotos() {
        try {
            SennaClient sennaClient = GlobalScope.getInstance().createSennaClient();

                // This handler belongs to the thread that called importFacebookPhotos, so the
                // runnables below that touch dialogs run there.
                final Handler uiHandler = new Handler();
                final ProgressDialog progress = new ProgressDialog(PhotoViewActivity.this);
                progress.setMessage(getResources().getString(R.string.adrive_photosclient_fire_import_facebook_prepare));
                progress.setCanceledOnTouchOutside(false);
                progress.show();

                final String okButtonText = getResources().getString(R.string.adrive_photosclient_fire_alert_dialog_positive);

                NetworkExecutor.getInstance().executeForeground(
                        sennaClient.importFacebookPhotos(),
                        new NetworkExecutor.ResultHandler<Boolean>() {

                            @Override
                            public void onSuccess(final Boolean hasPhotos) {
                                // The photo count is taken when the request succeeds, so only
                                // photos that arrive after this point count as the import showing
                                // up.
                                final int initialCount = stateManager.getTotalPhotos();

                                if (hasPhotos) {
                                    final AlertDialog.Builder importDialog = new AlertDialog.Builder(PhotoViewActivity.this)
                                        .setMessage(getString(R.string.adrive_photosclient_fire_import_facebook_importing))
                                        .setTitle(getString(R.string.adrive_photosclient_fire_import_facebook_toast))
                                        .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                    // Waits for any state change that alters the total, for
                                    // example from 120 to 135 photos; a change that leaves it at
                                    // 120 keeps waiting, and the listener removes itself once it
                                    // fires.
                                    final SimpleStateChangeListener waitForPhotos = new SimpleStateChangeListener() {
                                        @Override
                                        public void onStateChanged(final ViewState viewState) {
                                            if (stateManager.getTotalPhotos() != initialCount) {
                                                if (progress != null && progress.isShowing()) {
                                                    uiHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress.dismiss();
                                                            importDialog.show();
                                                        }
                                                    });
                                                }
                                                stateManager.removeStateChangeListener(this);
                                            }
                                        }
                                    };

                                    stateManager.addStateChangeListener(waitForPhotos);
                                    final Runnable timeout = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progress != null && progress.isShowing()) {
                                                progress.dismiss();
                                                importDialog.show();
                                            }
                                            stateManager.removeStateChangeListener(waitForPhotos);
                                        }
                                    };

                                    // After 30 seconds the result dialog is shown anyway if
                                    // progress is still up; if the listener already handled it,
                                    // this only removes the listener again.
                                    uiHandler.postDelayed(timeout, 30000);
                                }

                                // With no photos to import there is nothing to wait for, so the
                                // progress dialog is replaced at once with a "no photos" message.
                                if (!hasPhotos) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progress != null && progress.isShowing()) {
                                                progress.dismiss();
                                            }

                                            new AlertDialog.Builder(PhotoViewActivity.this)
                                                    .setMessage(getString(R.string.adrive_photosclient_fire_import_facebook_no_photos))
                                                    .setTitle(getString(R.string.adrive_photosclient_fire_import_facebook_toast))
                                                    .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(final TerminalException e) {
                                Log.w(TAG, "Failed to import facebook photos?", e);

                                boolean relinkFacebook = false;
                                Throwable t = e.getCause();

                                // Only the exception itself and its cause's cause are checked for
                                // the no-linked-account type; when either matches, the device's
                                // link flag is cleared so the next attempt sends the user to link
                                // again.
                                if (e instanceof SndsNoLinkedFacebookAccountException) {
                                    unlinkFacebookFlagFromDevice();
                                } else if (t != null) {
                                    if (t.getCause() instanceof SndsNoLinkedFacebookAccountException) {
                                        unlinkFacebookFlagFromDevice();
                                    }
                                }

                                final boolean finalRelinkFacebook = relinkFacebook;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }

                                        if (!finalRelinkFacebook) {
                                            new AlertDialog.Builder(PhotoViewActivity.this).
                                                setMessage(getString(R.string.adrive_photosclient_fire_import_facebook_failed)).
                                                setTitle(getString(R.string.adrive_photosclient_fire_overflow_menu_fb_import)).
                                                setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                        }

                                    }
                                });
                            }

                        }
                );
        } catch (TerminalException e) {
            Log.wx(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        boolean returnValue = true;
        Log.v(TAG, "onOptionsItemSelected: " + item.getTitle());
        // The current album is read before the switch because the save-to-device case needs its
        // id.
        final Album currentAlbum = stateManager.getCurrentAlbum();

        switch (item.getItemId()) {
        case R.id.menu_sort: {
            onMenuSort(item);
            break;
        }
        case R.id.overflow_menu_fb_import:
            onFacebookLinkClick(null);
            break;
        case R.id.overflow_menu_help:
            onHelpRequested();
            break;
        case R.id.clear_cache:
            GlobalScope.getInstance().createContentManager().clearCache();
            break;
        case R.id.clean_cache:
            GlobalScope.getInstance().createContentManager().cleanUp();
            break;
        case R.id.delete_db:
            deleteDatabase();
            break;
        case R.id.toggle_logs:
            Log.isDebug = !Log.isDebug;
            break;
        case R.id.write_profiling_data:
            Debug.stopMethodTracing();
            break;
        case R.id.cache_size:
            TextureCache.setCacheCapacity(!TextureCache.isCacheMicro());
            break;
        case R.id.import_facebook_force:
            importFacebookPhotos();
            break;
        case R.id.toggle_register_splash:
            if(chromeMenuBar != null) {
                SplashScreen s = chromeMenuBar.getSplashScreen();
                if(s != null) {
                    s.debugToggleSplashScreen(false);
                }
            }
            break;
        case R.id.toggle_nophotos_splash:
            if(chromeMenuBar != null) {
                SplashScreen s = chromeMenuBar.getSplashScreen();
                if(s != null) {
                    s.debugToggleSplashScreen(true);
                }
            }
            break;
        case R.id.crash:
            // The debug crash item throws on purpose, so nothing after it in that case runs.
            throw(new RuntimeException("Crashed using Debug menu - for testing and QA purposes"));
        case R.id.overflow_menu_save_to_device: {
            // Download the selected photos of the current album.
            final AbstractOperation downloadOperation =
                GlobalScope.getInstance().createOperationRegistry().getOperation(DownloadOperation.class);
            // Returns false when the registry has no download operation or no album is open, to
            // report that the item was not handled.
            if (downloadOperation != null && currentAlbum != null) {
                downloadOperation.execute(this, currentAlbum.getId(), stateManager.getSelectedPhotos());
            } else {
                returnValue = false;
            }
            break;
        }
        case R.id.overflow_menu_send:
            share(ShareCode.SHARE_VIA_OTHER_APPS);
            break;
        default:
            // Unknown ids go to the superclass, which decides the return value.
            return super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    private void onMenuSort(final MenuItem item) {
        final Resources resources = getResources();
        final String sortByNameTitle = resources.getString(R.string.adrive_photosclient_fire_overflow_sort_name);
        // based on the title determine which sort option was chosen
        if (item.getTitle().equals(sortByNameTitle)) {
            stateManager.changeSort(LayoutSort.NAME_ASC);
        } else {
            stateManager.changeSort(LayoutSort.DATE_DESC);
        }
    }

    public void deleteDatabase() {
        Log.v(TAG, "Delete database");
        // The cloud metadata database is reset first; the StateManager is sent back to its initial
        // cloud state only if cloud is the current source, and a sync starts only if the service
        // is bound.
        GlobalScope.getInstance().createCloudMetadataDB().onAccountChanged();
        if (DataSource.CLOUD == stateManager.getDataSource()) {
            stateManager.setInitialState(DataSource.CLOUD, true);
        }
        if (sennaService != null) {
            sennaService.performSync();
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean returnValue = false;
        try {
            final String searchIntentUri = "intent:#Intent;action=android.search.action.GLOBAL_SEARCH;end";
            // The URI holds only the global search action; parseUri turns it into an Intent, and
            // the domain and category extras narrow the search.
            final Intent intent = Intent.parseUri(searchIntentUri, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
            intent.putExtra("domain", "library");
            intent.putExtra("category", "Photos");
            startActivityForResult(intent, IntentCallbackCode.SEARCH.ordinal());
            returnValue = true;
        } catch (final URISyntaxException e) {
            Log.e(TAG, "Cannot launch Unified Search App");
        }
        // True only when the search activity was started; a URI parse failure is logged and false
        // is returned.
        return returnValue;
    }

    /**
     * Start help activity by launching the customer service app.
     */
    private void onHelpRequested() {
        Log.i(TAG, "Help requested, starting CS app");

        // Any exception during the launch, including a missing help app, is logged instead of
        // being thrown to the menu handler.
        try {
            final Intent intent = new Intent("com.amazon.kindle.otter.csapp.ACTION_LAUNCH_CS_APP");
            intent.putExtra("ApplicationName", "Photos");
            intent.putExtra("ApplicationVersion", "1.0");
            intent.putExtra("ApplicationHelpContext", "AmazonPhotos");
            intent.putExtra("Mode", "online");
            startActivityForResult(intent, IntentCallbackCode.HELP.ordinal());
        } catch (final Exception e) {
            Log.e(TAG, "Cannot launch CS App", e);
        }
    }

    @Override
    @CheckForNull
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        // Ids other than the two share dialogs return null; both known ids store the new dialog in
        // progressDialog so the progress handler and dismiss calls reach it.
        ProgressDialog dialog = null;

        switch (id) {
        case SHARE_UNDETERMINATE_DIALOG:
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setTitle(R.string.adrive_photosclient_fire_progress_dialog_title);
            dialog.setMessage(getString(R.string.adrive_photosclient_fire_progress_dialog_desc));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(@CheckForNull final DialogInterface dialog) {
                    // Cancelling the spinner clears all content manager tasks rather than the
                    // share, since single-photo loads also use this dialog.
                    GlobalScope.getInstance().createContentManager().clearAllTasks();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            progressDialog = dialog;
            break;
        case SHARE_PROGRESS_DIALOG:
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setTitle(getString(R.string.adrive_photosclient_fire_progress_dialog_title));
            dialog.setMessage(getString(R.string.adrive_photosclient_fire_progress_dialog_desc));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(@CheckForNull final DialogInterface dialog) {
                    // Cancelling the bar stops the share in progress through ShareManager.
                    ShareManager.getInstance().cancelCurrentShare();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            progressDialog = dialog;
            break;
        }

        return dialog;
    }

    @Override
    public void onPhotoSelected() {
        // Shows the spinner while the chosen photo loads; onPhotoLoaded removes it.
        showDialog(SHARE_UNDETERMINATE_DIALOG);
    }

    @Override
    public void onPhotoLoaded(@CheckForNull final Uri uri) {
        // A null uri sets no result, so the caller gets Android's default canceled result; the
        // activity finishes in either case.
        if (uri != null) {
            final Intent i = new Intent();
            i.setData(uri);
            setResult(RESULT_OK, i);
        }
        removeDialog(SHARE_UNDETERMINATE_DIALOG);
        finish();
    }

    private enum IntentMode {
        /**
         * RESUME keeps the state stack in initStateManager; NORMAL has no case of its own there
         * and becomes the Main configuration.
         */
        PICKER, CAROUSEL, PREVIEW, RESUME, NORMAL, GALLERY_VIEW, RETAIL_DEMO
    }

    /**
     * @param intent Intent to parse for its mode.
     * @return Mode parsed from Intent.
     */
    @NonNull
    private IntentMode getIntentMode(@NonNull final Intent intent) {
        final String action = intent.getAction();
        // When the system setting "com.amazon.kindle.isDemo" is 1, it overrides the action and
        // always selects RETAIL_DEMO; a missing setting counts as 0.
        final int isDemo = Settings.System.getInt(this.getContentResolver(), "com.amazon.kindle.isDemo", 0);
        IntentMode intentMode = IntentMode.NORMAL; // Default IntentMode is Normal
        if (isDemo == 1) {
            intentMode = IntentMode.RETAIL_DEMO;
        } else if (action == null) {
            // IntentMode is already set to Normal
        } else if (action.equals(Intent.ACTION_VIEW)) {
            intentMode = IntentMode.PREVIEW;
        } else if (action.equals(Intent.ACTION_PICK) || action.equals(Intent.ACTION_GET_CONTENT)) {
            intentMode = IntentMode.PICKER;
        } else if (action.equals("com.amazon.photos.CMS")) {
            intentMode = IntentMode.CAROUSEL;
        } else if (action.equals("com.amazon.photos.LAUNCH_PHOTOS")) {
            intentMode = IntentMode.NORMAL;
        } else if (action.equals("com.amazon.photos.intents.resume") || action.equals(Intent.ACTION_MAIN)) {
            intentMode = IntentMode.RESUME;
        } else if (action.equals("com.amazon.photos.intents.amazon_image_gallery")){
            intentMode = IntentMode.GALLERY_VIEW;
        }
        return intentMode;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible context menu; while StateManager navigation is running it is
        // ignored; otherwise it steps back, or leaves the activity only at the root.
        if (contextMenu != null && contextMenu.isVisible()) {
            contextMenu.hideMenu();
        } else if (!stateManager.isNavigationActive()) {
            if (stateManager.canNavigateBack()) {
                stateManager.navigateBackward();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Share items with specified methods contained in {@code shareCode}.
     *
     * @param shareCode One of the constants in {@code ShareCode}.
     */
    public void share(final ShareCode shareCode) {

        // For cloud sources an offline device shows a prompt and the share stops; local sources
        // are shared without a network check.
        if (this.stateManager.getDataSource() == DataSource.CLOUD) {
            if (GlobalScope.getInstance().createDeviceStateManager().getNetworkManager().promptIfOffline(this, false)) {
                return;
            }
        }

        final Collection<Metadata> selectedItems = stateManager.getSelectedPhotos();
        if (selectedItems.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.adrive_photosclient_fire_no_items_selected, Toast.LENGTH_SHORT).show();
        } else {
            // One item uses the spinner and several use the bar, for example 4 items give a bar
            // with max 4.
            final int dialogId = selectedItems.size() == 1 ? SHARE_UNDETERMINATE_DIALOG : SHARE_PROGRESS_DIALOG;
            // Managed dialogs are cached per id, so removing first makes showDialog call
            // onCreateDialog again and progressDialog points at a fresh dialog.
            removeDialog(dialogId);
            showDialog(dialogId);
            if (progressDialog != null) {
                progressDialog.setMax(selectedItems.size());
            }
            ShareManager.getInstance().shareItems(shareCode, selectedItems);
        }
    }

    /**
     * Confirms the current edit operation (email share or delete).
     *
     * @param view Button triggered on clicked
     */
    public void onShareEditOperation(@NonNull final View view) {

        if (this.stateManager.getDataSource() == DataSource.CLOUD) {
            if (GlobalScope.getInstance().createDeviceStateManager().getNetworkManager().promptIfOffline(this, false)) {
                return;
            }
        }

        // Only the confirm button is expected here; any other view id throws
        // IllegalStateException.
        switch (view.getId()) {
        case R.id.share_edit_confirm_button:
            final ViewState.StateMode currentStateMode = stateManager.getCurrentState().getStateMode();

            // EMAIL mode shares by email and DELETE mode deletes; any other state mode leaves the
            // confirm button without effect.
            switch (currentStateMode) {
            case EMAIL:
                share(ShareCode.SHARE_VIA_EMAIL);
                break;
            case DELETE:
                onDeleteClicked(view);
                break;
            default:
                break;
            }
            break;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * On clicking delete button it deletes the selected photos and notifies the state listeners.
     *
     * @param view Button triggered on clicked
     */
    public void onDeleteClicked(@CheckForNull final View view) {
        final Collection<Metadata> selectedPhotos = stateManager.getSelectedPhotos();
        ViewState currentState;
        if (selectedPhotos.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.adrive_photosclient_fire_no_items_selected, Toast.LENGTH_SHORT).show();
        } else {
            final AbstractOperation op = GlobalScope.getInstance().createOperationRegistry().getOperation(DeleteOperation.class);
            if (op != null) {
                op.setEditMode(true);
                currentState = stateManager.getCurrentState();
                // The selection is fetched again for execute; listeners are notified with the
                // state read after the operation, which may differ from the state before it.
                op.execute(this, currentState.getAlbumId(), stateManager.getSelectedPhotos());

                currentState = stateManager.getCurrentState();
                stateManager.notifyListeners(currentState);
            }
        }
    }

    /**
     * On clicking saving to device button saves the selected photos to the device.
     *
     * @param view On click view
     */
    public void onSaveToDeviceClicked(final View view) {
        final Collection<Metadata> selectedPhotos = stateManager.getSelectedPhotos();
        ViewState currentState;
        if (selectedPhotos.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.adrive_photosclient_fire_no_items_selected, Toast.LENGTH_SHORT).show();
        } else {
            final AbstractOperation op = GlobalScope.getInstance().createOperationRegistry().getOperation(DownloadOperation.class);
            if (op != null) {
                op.setEditMode(true);
                currentState = stateManager.getCurrentState();
                // Edit mode is set before execute, the same as for delete; listeners are then told
                // about the current state so the view can refresh.
                op.execute(this, currentState.getAlbumId(), selectedPhotos);

                currentState = stateManager.getCurrentState();
                stateManager.notifyListeners(currentState);
            }
        }
    }

    /**
     * Tracks the open chooser so a new share replaces it and onConfigurationChanged can resize it;
     * its dismiss listener sets it back to null.
     */
    @CheckForNull
    AlertDialog shareDialog;

    /**
     * Launches the share target once the shared items are ready.
     */
    @Override
    public void finishSharing(@NonNull final ShareCode shareCode, @CheckForNull final Intent shareIntent) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A null intent only dismisses the progress dialog; share codes other than email and other
        // apps throw IllegalStateException.
        if (shareIntent != null) {
            switch (shareCode) {
            case SHARE_VIA_EMAIL:
                try {
                    startActivityForResult(shareIntent, IntentCallbackCode.SHARE.ordinal());
                } catch (final ActivityNotFoundException e) {
                    // No application handles the share intent, fall back to the email app
                    startActivityForResult(ShareManager.getEmailAppIntent(), IntentCallbackCode.SHARE.ordinal());
                }
                break;
            case SHARE_VIA_OTHER_APPS:

                // Create list of all activities that can handle this intent
                final List<ResolveInfo> mCanSend = getPackageManager().queryIntentActivities(shareIntent, 0);

                // Create custom adapter for app list creation
                final IntentListAdapter adapter = new IntentListAdapter(mCanSend, this);

                // Calculate the minimum height of this list (for determining if it goes full screen)
                final int listHeight = mCanSend.size() * adapter.getListItemSize();

                // Set up listener for handling click events within the list of shareable apps
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final ResolveInfo ri = (ResolveInfo) adapter.getItem(which);
                        // The chosen entry's package and class are set on the share intent, so it
                        // goes straight to that app.
                        shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                        startActivityForResult(shareIntent, IntentCallbackCode.SHARE.ordinal());
                    }
                };

                //setup the base for the dialog
                final AlertDialog.Builder dialogShareEmailBuilder =
                        new AlertDialog.Builder(this).setTitle(R.string.adrive_photosclient_fire_share_email_title);

                // With no matching apps the dialog shows a message instead of the list.
                if (mCanSend.size() != 0) {
                    dialogShareEmailBuilder.setAdapter(adapter, clickListener).create();
                } else {
                    dialogShareEmailBuilder.setMessage(R.string.adrive_photosclient_fire_no_apps_to_share);
                }
                //show the dialog, if already open- close and reopen
                if (shareDialog != null && shareDialog.isShowing()) {
                    shareDialog.dismiss();
                }

                final AlertDialog thisDialog = dialogShareEmailBuilder.create();
                thisDialog.show();

                final int maxHeight = DisplayMetrics.getScreenHeightPX() / 2;

                // For example, a 1280 px screen gives a 640 px cap, so an 800 px list is given a
                // fixed 640 px height and scrolls; shorter lists keep their own size.
                if (listHeight > maxHeight) {
                    thisDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, maxHeight);
                }

                thisDialog.getWindow().setGravity(Gravity.CENTER);

                thisDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(final DialogInterface dialogIntf) {
                        shareDialog = null;
                    }
                });

                shareDialog = thisDialog;

                break;
            default:
                throw new IllegalStateException("Unhandled Intent: " + shareIntent);
            }
        }
    }

    @Override
    public void sharingError(@NonNull final ErrorCode errorCode) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The dialog is dismissed first so the error toast is not hidden behind it.
        GlobalScope.getInstance().createToastMaster().showToast(errorCode.getErrorMessage());
    }

    /**
     * Handles the results of activities started by this activity, by { @code requestCode }.
     * We don't do anything with { @code resultCode }.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "ActivityResult: RequestCode: " + requestCode + " ResultCode: " + resultCode + " ");

        // Request codes are IntentCallbackCode ordinals, matching the values this activity passed
        // to startActivityForResult.
        if(requestCode == IntentCallbackCode.FACEBOOK_IMPORT.ordinal()) {
            // Facebook Task
            if(getSNDSFacebookStatus()) {
                importFacebookPhotos();
            }
        } else if(requestCode == IntentCallbackCode.HELP.ordinal() || requestCode == IntentCallbackCode.SEARCH.ordinal() || requestCode == IntentCallbackCode.SHARE.ordinal()) {
            // Help, search, share tasks
            // making Resume flag to be passed to StateManager
            getIntent().setAction("com.amazon.photos.intents.resume");
            super.onActivityResult(requestCode, resultCode, data);
        } else if(requestCode == IntentCallbackCode.REGISTRATION.ordinal()) {
            // Registration task: start the first sync for the new account
            AccountStateReceiver.startFirstTimeSync(this);

            // notify the splash screen that signup is complete
            if(chromeMenuBar != null) {
                SplashScreen splash = chromeMenuBar.getSplashScreen();
                if(splash != null) {
                    splash.onSyncComplete();
                }
            }

        } else {
            Log.w(TAG,"Unexpected ActivityResult request code: "+requestCode);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The context menu is hidden because its position was computed for the old orientation.
        if (contextMenu != null && contextMenu.isVisible()) {
            contextMenu.hideMenu();
        }

        if (stateManager != null) {
            final AbstractController currentController = stateManager.getCurrentController();
            if (currentController != null) {
                // The controller prepares for rotation before DisplayMetrics changes;
                // StateManager.onRotation runs after, and only once initialized.
                currentController.prepareRotation();
            }
        }

        final WindowManager wm = getWindowManager();
        final Display display = wm.getDefaultDisplay();
        DisplayMetrics.setDisplay(this, display);

        final Dialog d = shareDialog;
        if (d != null && d.isShowing()) {
            final WindowManager.LayoutParams layout = d.getWindow().getAttributes();
            final int h = layout.height;
            final int maxHeight = DisplayMetrics.getScreenHeightPX() / 2;
            // Only a chooser whose height was capped in finishSharing is recapped, using half of
            // the new screen height, for example 400 px on an 800 px high screen.
            if (h != WindowManager.LayoutParams.WRAP_CONTENT) {
                d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, maxHeight);
            }
        }

        if (stateManager != null && stateManager.isInitialized()) {
            stateManager.onRotation();
        }

        GlobalScope.getInstance().createMetrics().logEvent(TrapzLogger.Event.SCREEN_ROTATION);
    }

    @NonNull
    public Handler getHandler() {
        // Gives other classes the same progress handler that was passed to ShareManager.
        return this.handler;
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null until the first bind
     * after a resume completes.
     */
    @CheckForNull
    private SennaService sennaService;
    @CheckForNull
    protected ServiceConnection sennaServiceConnection;

    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service) {
                // Only a SennaBinder can provide the service; any other binder throws
                // IllegalStateException.
                if (!SennaService.SennaBinder.class.isInstance(service)) {
                    throw new IllegalStateException("Failed to connect to service");
                }
                final SennaService.SennaBinder binder = (SennaService.SennaBinder) service;
                sennaService = binder.getService();
            }

            @Override
            @CheckForNull
            public void onServiceDisconnected(final ComponentName className) {
                // Clearing the reference makes deleteDatabase skip the sync and onPause skip
                // unbinding until a new connection arrives.
                sennaService = null;
            }
        };
    }

    @CheckForNull
    public  SennaService getSennaService() {
        return sennaService;
    }

    @CheckForNull
    public ServiceConnection getSennaServiceConnection() {
        return sennaServiceConnection;
    }

    public GLView getGLView() {
        return glView;
    }

    /**
     * Release previously used memory
     */
    @Override
    public void onLowMemory() {
        Log.i(TAG,  "Low memory event, trimming texture cache");
        // The texture cache is trimmed before the superclass is notified.
        GlobalScope.getInstance().createRenderer().trimTextureCache();
        super.onLowMemory();
    }

    /**
     * Logs the trim memory level and passes the event on.
     */
    @Override
    public void onTrimMemory(final int level) {
        // Only logs the level; unlike onLowMemory, no texture cache trim happens here.
        Log.i(TAG,  "Trim memory event at level %s.", level);
        super.onTrimMemory(level);
    }
}
