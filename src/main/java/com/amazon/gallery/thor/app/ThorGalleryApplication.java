/*
 * Application class that wires the app together. The constructor hands an AppBeans factory to the
 * base class and publishes itself as the static instance, and AppBeans.init builds every bean,
 * each from objects made before it. onCreate then starts the sync service, connects FreeTime with
 * the media store sync provider, starts watching accounts and starts the upload service. Account
 * changes arrive on the main thread and are compared with the last seen account before the
 * listeners, looked up by bean key, are told.
 */
package com.amazon.gallery.thor.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import com.amazon.gallery.foundation.gfx.EGLContextPreservingFactory;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.amazoninsights.AmazonInsightsHelper;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.di.BeanKey;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.account.AccountChangeListener;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.sqlite.DBMigrator;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.LocalMediaItemDaoSqliteImpl;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.DefaultMediaStoreSyncProvider;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.data.dao.sqlite.tag.LocalTagDaoSqliteImpl;
import com.amazon.gallery.framework.data.model.TimelineModel;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.data.store.LenticularHelper;
import com.amazon.gallery.framework.gallery.actions.FacebookHelper;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.gallery.download.PlatformDownloadManager;
import com.amazon.gallery.framework.gallery.lenticular.GalleryLenticularHelper;
import com.amazon.gallery.framework.gallery.metrics.EngagementMetrics;
import com.amazon.gallery.framework.gallery.metrics.LaunchTimeMetrics;
import com.amazon.gallery.framework.gallery.metrics.NavigationMetrics;
import com.amazon.gallery.framework.gallery.share.MediaItemShareStore;
import com.amazon.gallery.framework.gallery.view.ViewDescriptorQuery;
import com.amazon.gallery.framework.kindle.GalleryApplication;
import com.amazon.gallery.framework.kindle.KindleNetworkConnectivity;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.LaunchSourceMetrics;
import com.amazon.gallery.framework.kindle.amazon.KindleFrameworkDependencyInjector;
import com.amazon.gallery.framework.kindle.auth.AuthenticationManager;
import com.amazon.gallery.framework.kindle.cms.KindleCMSClient;
import com.amazon.gallery.framework.kindle.ftue.ThorAddPhotosManager;
import com.amazon.gallery.framework.kindle.metrics.UIClickMetrics;
import com.amazon.gallery.framework.kindle.notifications.UploadNotificationHandler;
import com.amazon.gallery.framework.network.DownloadManagerRetryWatchdog;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.account.UserManager;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.SennaService;
import com.amazon.gallery.framework.network.http.senna.SennaSyncListener;
import com.amazon.gallery.framework.network.http.senna.sync.manager.ADriveSyncManager;
import com.amazon.gallery.framework.network.http.senna.sync.tasks.SyncTaskFactory;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;
import com.amazon.gallery.framework.network.watchdog.AutoSaveManager;
import com.amazon.gallery.thor.app.activity.ThorParentalControl;
import com.amazon.gallery.thor.app.service.SennaBeanService;
import com.amazon.gallery.thor.app.service.WhisperCacheBeanService;
import com.amazon.gallery.thor.app.service.WhisperUploadBeanService;
import com.amazon.gallery.thor.camera.SystemPathProvider;
import com.amazon.gallery.thor.demo.ThorPhotosDemoManager;
import com.amazon.gallery.thor.device.ThorDeviceAttributeStore;
import com.amazon.gallery.thor.device.ThorDiskEvictorFactory;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.gallery.thor.whisperplay.ThorWhisperPlayConnectionManager;
import com.amazon.insights.AmazonInsights;
import com.amazon.photos.R;
import com.amazon.photos.utils.HttpUtils;

import org.apache.http.client.HttpClient;

import java.util.Arrays;
import java.util.List;

/**
 * The app: it builds the application's beans, then schedules the hourly background sync, gives
 * FreeTime its media store sync, tells the account's listeners when the account signs in or out,
 * and starts the upload service.
 */
public class ThorGalleryApplication extends GalleryApplication {
    private static final String TAG = ThorGalleryApplication.class.getName();
    /**
     * Set in the constructor and never cleared; before the app object exists, getInstance returns
     * null and getBean throws a NullPointerException.
     */
    private static ThorGalleryApplication instance;
    /**
     * The account identifier last seen, null when signed out; onAccountChanged compares against it
     * so that only real changes are reported.
     */
    private String activeAccount;

    public ThorGalleryApplication() {
        super(new AppBeans());
        instance = this;
    }

    /**
     * The running app, for what is built before it has a context, such as the dream's renderer.
     */
    public static ThorGalleryApplication getInstance() {
        return instance;
    }

    /**
     * A bean of the running app.
     */
    public static <T> T getBean(BeanKey<T> key) {
        // Goes through the running app's factory, so a call is valid only once the app has been
        // constructed.
        return instance.getBeanFactory().getBean(key);
    }

    @Override
    public void onCreate() {
        // Called first, before any bean is read below.
        super.onCreate();
        SennaService.initialize(this, SennaBeanService.class, (AlarmManager) getSystemService(Context.ALARM_SERVICE));
        // FreeTime gets the same media store sync provider instance that AppBeans registered and
        // handed to the scanner connection.
        getBean(AppKeys.THOR_FREE_TIME).setMediaStoreSyncProvider(getBean(Keys.MEDIA_STORE_SYNC_PROVIDER));

        // The starting account is recorded before the listener is added, so the first callback is
        // compared against the account at launch.
        activeAccount = getBean(Keys.ACCOUNT_ACCESSOR).getActiveAccount();
        // Passing false means the listener is not called at once on registration, and the
        // main-looper handler makes every callback run on the main thread.
        AccountManager.get(this).addOnAccountsUpdatedListener(new OnAccountsUpdateListener() {
            @Override
            public void onAccountsUpdated(Account[] accounts) {
                // Any account change on the device lands here; onAccountChanged filters out the
                // ones that leave the active Amazon account unchanged.
                onAccountChanged();
            }
        }, new Handler(Looper.getMainLooper()), false);

        // The upload service is started on every app creation; starting a service that is already
        // running only delivers another start command to it.
        startService(new Intent(this, WhisperUploadBeanService.class));
    }

    /**
     * Tells the listeners when the active account is another one than before: registered when one
     * signed in, deregistered when it signed out.
     */
    final void onAccountChanged() {
        final String account = getBean(Keys.ACCOUNT_ACCESSOR).getActiveAccount();
        // Null-safe equality: both null, or equal strings, mean no change. Example: signed out
        // both before and after, or the same identifier twice, returns at once.
        if (account == null ? activeAccount == null : account.equals(activeAccount)) {
            return;
        }
        GLogger.i(TAG, "Account changed, registered: %b", account != null);
        // The new account is recorded before any listener is told.
        activeAccount = account;
        // The listener beans are looked up by key at notification time, in list order. A switch
        // straight from one account to another counts as registered, not as a sign-out followed by
        // a sign-in.
        for (BeanKey<? extends AccountChangeListener> key : getBean(Keys.ACCOUNT_CHANGE_LISTENER)) {
            final AccountChangeListener listener = getBean(key);
            // A key with no bean behind it is skipped rather than failing the whole loop.
            if (listener == null) {
                continue;
            }
            if (account != null) {
                listener.onAccountRegistered();
            } else {
                listener.onAccountDeregistered();
            }
        }
    }

    /**
     * The application's beans.
     */
    static final class AppBeans extends BeanFactory {
        /**
         * Builds the beans so that each constructor takes only objects made above it; the locals
         * carry the shared instances from one bean to the next.
         */
        @Override
        public void init(final Context context) {
            // One profiler is shared by all the metrics helpers, the network store and the other
            // beans that take one.
            final Profiler profiler = new Profiler();
            putBean(Keys.PROFILER, profiler);
            putBean(Keys.UI_METRICS_PROFILER, new UIClickMetrics(profiler));
            putBean(Keys.LAUNCH_SOURCE_PROFILER, new LaunchSourceMetrics(profiler));
            putBean(Keys.NAVIGATION_METRICS, new NavigationMetrics(profiler));
            putBean(Keys.LAUNCH_TIME_METRICS, new LaunchTimeMetrics(profiler));
            putBean(Keys.ENGAGEMENT_METRICS, new EngagementMetrics(profiler));
            final AmazonInsights amazonInsights = new AmazonInsights();
            putBean(Keys.AMAZON_INSIGHTS, amazonInsights);
            // The insights helper gets the same AmazonInsights instance that is registered on its
            // own.
            putBean(Keys.AMAZON_INSIGHTS_HELPER, new AmazonInsightsHelper(amazonInsights, profiler));

            final GalleryDBConnectionManager db = new GalleryDBConnectionManager(context);
            // The tag DAO is made first because the media item DAO, the timeline and the migrator
            // need it; the same instance is registered under both TAG_DAO and LOCAL_TAG_DAO.
            final LocalTagDaoSqliteImpl tagDao = new LocalTagDaoSqliteImpl(db);
            final LocalMediaItemDaoSqliteImpl mediaItemDao = new LocalMediaItemDaoSqliteImpl(db, tagDao);
            putBean(Keys.DB_CONNECTION_MANAGER, db);
            putBean(Keys.TAG_DAO, tagDao);
            putBean(Keys.LOCAL_TAG_DAO, tagDao);
            putBean(Keys.MEDIA_ITEM_DAO, mediaItemDao);
            putBean(Keys.SORT_PREFERENCE_DAO, new SortTypeDao(db));
            putBean(Keys.TIMELINE_DAO, new TimelineModel(mediaItemDao, db));
            // The migrator works on the same connection manager and DAO instances that the rest of
            // the app uses.
            putBean(Keys.DB_MIGRATOR, new DBMigrator(context, db, mediaItemDao, tagDao));

            final ThorDiskEvictorFactory diskEvictorFactory = new ThorDiskEvictorFactory(context);
            // The evictor factory supplies both this store's evictor and the config registered
            // next.
            final DiskStore diskStore = new DiskStore(context, diskEvictorFactory.createDiskEvictor());
            putBean(Keys.DISK_EVICTOR_CONFIG, diskEvictorFactory.getConfig());
            putBean(Keys.DISK_STORE, diskStore);

            final KindleNetworkConnectivity networkConnectivity = new KindleNetworkConnectivity(context);
            KindleFrameworkDependencyInjector.inject(networkConnectivity);
            putBean(Keys.NETWORK_CONNECTIVITY, networkConnectivity);
            final ThorDeviceAttributeStore deviceAttributeStore = new ThorDeviceAttributeStore(context);
            putBean(Keys.DEVICE_ATTRIBUTE_STORE, deviceAttributeStore);
            final ActiveAccountAccessor accountAccessor = new ActiveAccountAccessor(context);
            putBean(Keys.ACCOUNT_ACCESSOR, accountAccessor);
            // The user manager reads the account through the same accessor instance that
            // onAccountChanged uses.
            putBean(Keys.USER_MANAGER, new UserManager(accountAccessor));
            // One pooling client for the REST client's and the network store's threads.
            final HttpClient httpClient = HttpUtils.createHttpClient(context);
            final HttpFactory httpFactory = new HttpFactory(context, httpClient, networkConnectivity,
                    deviceAttributeStore, context.getString(R.string.endpoint_discovery_url));
            putBean(Keys.HTTP_FACTORY, httpFactory);
            final RestClient restClient = new RestClient(httpFactory);
            putBean(Keys.REST_CLIENT, restClient);
            // The cover id warehouse shares the REST client and the DAOs, and the tag list sync
            // task later reaches it through the sync task factory.
            final CoverIdWarehouse coverIdWarehouse = new CoverIdWarehouse(restClient, mediaItemDao, tagDao);
            putBean(Keys.COVER_ID_WAREHOUSE, coverIdWarehouse);
            final NetworkStore networkStore = new NetworkStore(restClient, diskStore, mediaItemDao, httpClient, profiler);
            putBean(Keys.NETWORK_STORE, networkStore);
            putBean(Keys.SHARE_STORE, new MediaItemShareStore(context, diskStore, networkStore));

            // One private preferences file is given to both the sync manager and its task factory,
            // so both see the same stored values.
            final android.content.SharedPreferences preferences = context.getSharedPreferences("galleryKindleSharedPrefs", Context.MODE_PRIVATE);
            // The task factory bundles the network executor singleton and the objects that sync
            // tasks reach through their ctx: connectivity, REST client, DAOs, cover id warehouse
            // and account accessor.
            final ADriveSyncManager syncManager = new ADriveSyncManager(preferences,
                    new SyncTaskFactory(context, preferences, networkConnectivity, NetworkExecutor.getInstance(), restClient,
                            mediaItemDao, tagDao, coverIdWarehouse, accountAccessor),
                    new SennaSyncListener() {
                        @Override
                        public void onFirstSyncCompleted() {
                            GLogger.i(TAG, "First sync of the account's cloud items completed");
                            // The cloud items are in: the newest are cached for the second screen.
                            context.startService(new Intent(context, WhisperCacheBeanService.class));
                        }
                    }, mediaItemDao);
            putBean(Keys.SYNC_MANAGER, syncManager);

            final PlatformDownloadManager downloadManager = new PlatformDownloadManager(context);
            // init runs before the download manager is registered, so no user of the bean gets an
            // uninitialized instance.
            downloadManager.init();
            putBean(Keys.GALLERY_DOWNLOAD_MANAGER, downloadManager);
            putBean(Keys.DOWNLOAD_MANAGER_RETRY_WATCHDOG, new DownloadManagerRetryWatchdog());
            putBean(Keys.AUTO_SAVE_MANAGER, new AutoSaveManager());

            // FreeTime gets the sync manager, the DAOs and the profiler built above.
            final ThorFreeTime freeTime = new ThorFreeTime(context, syncManager, tagDao, mediaItemDao, profiler);
            putBean(AppKeys.THOR_FREE_TIME, freeTime);
            // The profile state is read once here, so this checker's answers stay fixed for the
            // life of the bean.
            putBean(AppKeys.FEATURE_CHECKER, new ThorFeatureChecker(ThorFreeTime.getUserTheme(context)));
            final SystemPathProvider systemPathProvider = new SystemPathProvider(freeTime);
            // The image and video helpers share one path provider backed by the FreeTime bean.
            final DefaultMediaStoreSyncProvider mediaStoreSyncProvider = new DefaultMediaStoreSyncProvider(context, mediaItemDao,
                    tagDao, new CameraDirAwareMediaStoreImageHelper(systemPathProvider),
                    new CameraDirAwareMediaStoreVideoHelper(systemPathProvider));
            putBean(Keys.MEDIA_STORE_SYNC_PROVIDER, mediaStoreSyncProvider);
            // The scanner connection reports to the same sync provider that onCreate later hands
            // to FreeTime.
            putBean(Keys.MEDIA_SCANNER_CONNECTION, new MediaScannerConnection(context, mediaStoreSyncProvider));
            putBean(Keys.MEDIA_STORE_HELPER, new MediaStoreHelper(context));
            putBean(Keys.LENTICULAR_HELPER, new GalleryLenticularHelper(context));
            putBean(Keys.EGL_CONTEXT_FACTORY, new EGLContextPreservingFactory());
            putBean(Keys.DEMO_MANAGER, new ThorPhotosDemoManager(context));

            final ThorParentalControl parentalControl = new ThorParentalControl();
            putBean(Keys.PARENTAL_CONTROL, parentalControl);
            final DialogManager dialogManager = new DialogManager();
            putBean(Keys.DIALOG_MANAGER, dialogManager);
            final FacebookHelper facebookHelper = new FacebookHelper();
            putBean(Keys.FACEBOOK_HELPER, facebookHelper);
            final AuthenticationManager authenticationManager = new AuthenticationManager(accountAccessor);
            putBean(Keys.AUTHENTICATING_MANAGER, authenticationManager);
            // The add-photos manager reuses the authentication, dialog, Facebook and parental
            // control instances registered just above it.
            putBean(Keys.ADD_PHOTOS_MANAGER, new ThorAddPhotosManager(authenticationManager, restClient, networkConnectivity,
                    dialogManager, facebookHelper, parentalControl, profiler));
            putBean(Keys.UPLOAD_NOTIFICATION_HANDLER, new UploadNotificationHandler(context, diskStore, restClient, profiler));

            // Built through a static init call rather than a constructor; it shares the
            // authentication manager, the DAOs and both stores.
            putBean(Keys.KINDLE_CMS_CLIENT, KindleCMSClient.initWithContext(context, authenticationManager, tagDao, mediaItemDao,
                    diskStore, networkStore));
            putBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER, new ThorWhisperPlayConnectionManager(context, restClient, networkStore,
                    diskStore, mediaItemDao, tagDao, new ViewDescriptorQuery(), profiler));

            // Only keys are stored here, and the beans are resolved when the account changes.
            // CURRENT_COLLECTION_ACTIVITY gets no bean in this method, so onAccountChanged skips
            // it while its bean is null.
            final List<BeanKey<? extends AccountChangeListener>> accountChangeListeners =
                    Arrays.<BeanKey<? extends AccountChangeListener>>asList(Keys.HTTP_FACTORY, Keys.USER_MANAGER,
                            Keys.ADD_PHOTOS_MANAGER, Keys.CURRENT_COLLECTION_ACTIVITY, Keys.KINDLE_CMS_CLIENT,
                            AppKeys.WHISPER_PLAY_CONNECTION_MANAGER);
            // The list order is the order in which onAccountChanged notifies the listeners.
            putBean(Keys.ACCOUNT_CHANGE_LISTENER, accountChangeListeners);
        }
    }
}
