/*
 * Declares the typed lookup keys for the dependency-injection beans the gallery shares: storage
 * and DAOs, views and rendering, metrics, networking and sync, account handling, content-service
 * helpers and editing tools. Each constant pairs a BeanKey's type argument, which fixes at compile
 * time the class of object it stands for, with a name string passed to its constructor. The
 * constants are created once, when the interface is first initialized, so every reference to the
 * same constant yields the same key instance. Only key objects are declared here; no bean instance
 * is created or stored in this interface.
 */
package com.amazon.gallery.framework.kindle;

import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;

import com.amazon.gallery.foundation.gfx.EGLContextPreservingFactory;
import com.amazon.gallery.foundation.gfx.texture.BitmapPool;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureSource;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.amazoninsights.AmazonInsightsHelper;
import com.amazon.gallery.foundation.ui.contextmenu.PopupAnchor;
import com.amazon.gallery.foundation.utils.di.BeanKey;
import com.amazon.gallery.framework.data.account.AccountChangeListener;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.remotestorage.RemoteStorageDao;
import com.amazon.gallery.framework.data.dao.sqlite.DBMigrator;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.LocalStateDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreSyncProvider;
import com.amazon.gallery.framework.data.dao.tag.LocalTagDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.model.TimelineModel;
import com.amazon.gallery.framework.data.store.DiskEvictor;
import com.amazon.gallery.framework.data.store.DiskEvictorConfig;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.gallery.actions.ActionRegistry;
import com.amazon.gallery.framework.gallery.actions.FacebookHelper;
import com.amazon.gallery.framework.gallery.actions.LaunchAviary;
import com.amazon.gallery.framework.gallery.app.GalleryAccessibilityHelper;
import com.amazon.gallery.framework.gallery.app.GalleryView;
import com.amazon.gallery.framework.gallery.app.gfx.GalleryRenderer;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.gallery.lenticular.GalleryLenticularHelper;
import com.amazon.gallery.framework.gallery.metrics.EngagementMetrics;
import com.amazon.gallery.framework.gallery.metrics.LaunchTimeMetrics;
import com.amazon.gallery.framework.gallery.metrics.NavigationMetrics;
import com.amazon.gallery.framework.gallery.metrics.ProfilerSession;
import com.amazon.gallery.framework.gallery.metrics.SessionMetrics;
import com.amazon.gallery.framework.gallery.print.GalleryPrintContext;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.gallery.timeline.TimelineNavigator;
import com.amazon.gallery.framework.gallery.view.ViewDescriptorQuery;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewNotificationManager;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.kindle.activity.CollectionListActivity;
import com.amazon.gallery.framework.kindle.activity.FTUEFragmentActivity;
import com.amazon.gallery.framework.kindle.activity.LaunchSourceMetrics;
import com.amazon.gallery.framework.kindle.auth.AuthenticationManager;
import com.amazon.gallery.framework.kindle.cms.CMSAsyncTaskRunner;
import com.amazon.gallery.framework.kindle.cms.CMSDB;
import com.amazon.gallery.framework.kindle.cms.CMSImageStore;
import com.amazon.gallery.framework.kindle.cms.KindleCMSClient;
import com.amazon.gallery.framework.kindle.cms.MLTItemTracker;
import com.amazon.gallery.framework.kindle.edit.AviaryProcessImageEditsUtil;
import com.amazon.gallery.framework.kindle.edit.NitroProcessImageEditsUtil;
import com.amazon.gallery.framework.kindle.ftue.AddPhotosManager;
import com.amazon.gallery.framework.kindle.metrics.UIClickMetrics;
import com.amazon.gallery.framework.kindle.notifications.UploadNotificationHandler;
import com.amazon.gallery.framework.kindle.ui.NoContentOverlay;
import com.amazon.gallery.framework.network.DownloadManagerRetryWatchdog;
import com.amazon.gallery.framework.network.cloudfront.CloudFrontConfig;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.download.GalleryDownloadManager;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.account.UserManager;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.sync.manager.ADriveSyncManager;
import com.amazon.gallery.framework.network.throttle.NetworkThrottle;
import com.amazon.gallery.framework.network.upload.DeviceAttributeStore;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;
import com.amazon.gallery.framework.network.watchdog.AutoSaveManager;
import com.amazon.insights.AmazonInsights;

import java.io.File;
import java.util.List;

/**
 * Fields of an interface are implicitly public, static and final, so every constant below is
 * reachable as Keys.NAME from any package and cannot be reassigned.
 */
public interface Keys {

    /* com.amazon.gallery.framework.data */
    static final BeanKey<DiskStore> DISK_STORE = new BeanKey<DiskStore>("diskStore");
    /**
     * The disk evictor and its configuration have separate keys, so each one is looked up on its
     * own.
     */
    static final BeanKey<DiskEvictor> DISK_EVICTOR = new BeanKey<DiskEvictor>("diskEvictor");
    static final BeanKey<DiskEvictorConfig> DISK_EVICTOR_CONFIG = new BeanKey<DiskEvictorConfig>("diskEvictorConfig");

    /**
     * The key is typed to MediaItemDao itself, so any subtype of it fits under this one key.
     */
    static final BeanKey<MediaItemDao> MEDIA_ITEM_DAO  = new BeanKey<MediaItemDao>("mediaItemDao");
    static final BeanKey<RemoteStorageDao> REMOTE_STORAGE_DAO = new BeanKey<RemoteStorageDao>("remoteStorageDao");

    /* com.amazon.gallery.framework.data.dao.sqlite.mediastore */
    static final BeanKey<MediaStoreSyncProvider> MEDIA_STORE_SYNC_PROVIDER = new BeanKey<MediaStoreSyncProvider>("mediaStoreSyncProvider");
    static final BeanKey<MediaStoreHelper> MEDIA_STORE_HELPER = new BeanKey<MediaStoreHelper>("mediaStoreHelper");
    static final BeanKey<LocalStateDao> LOCAL_STATE_DAO = new BeanKey<LocalStateDao>("localStateDao");

    /**
     * TagDao and LocalTagDao use separate keys with separate names, so the two can be bound to
     * different objects.
     */
    static final BeanKey<TagDao> TAG_DAO = new BeanKey<TagDao>("tagDao");
    static final BeanKey<LocalTagDao> LOCAL_TAG_DAO = new BeanKey<LocalTagDao>("localTagDao");
    /**
     * The constant refers to a sort preference while its type is SortTypeDao, and the name string
     * follows the constant rather than the class.
     */
    static final BeanKey<SortTypeDao> SORT_PREFERENCE_DAO = new BeanKey<SortTypeDao>("sortPreferenceDao");

    static final BeanKey<NetworkStore> NETWORK_STORE = new BeanKey<NetworkStore>("networkStore");
    static final BeanKey<CoverIdWarehouse> COVER_ID_WAREHOUSE = new BeanKey<CoverIdWarehouse>("coverIdWarehouse");

    static final BeanKey<DeviceAttributeStore> DEVICE_ATTRIBUTE_STORE = new BeanKey<DeviceAttributeStore>("deviceAttributeStore");
    static final BeanKey<NoContentOverlay> NO_CONTENT_OVERLAY = new BeanKey<NoContentOverlay>("noContentOverlay");
    /**
     * ParentalControl is the interface declared in this package, so this key stands for whatever
     * implementation is bound to it, and callers see only its six check-and-prompt methods.
     */
    static final BeanKey<ParentalControl> PARENTAL_CONTROL = new BeanKey<ParentalControl>("parentalControl");

    static final BeanKey<LaunchAviary> LAUNCH_AVIARY = new BeanKey<LaunchAviary>("launchAviary");
    /**
     * These two name strings start with a capital letter and copy their class names, unlike most
     * names here; the two edit utilities get distinct keys.
     */
    static final BeanKey<AviaryProcessImageEditsUtil> AVIARY_PROCESS_IMAGE_EDITS_UTIL = new BeanKey<AviaryProcessImageEditsUtil>("AviaryProcessImageEditsUtil");
    static final BeanKey<NitroProcessImageEditsUtil> NITRO_PROCESS_IMAGE_EDITS_UTIL = new BeanKey<NitroProcessImageEditsUtil>("NitroProcessImageEditsUtil");

    static final BeanKey<GalleryPrintContext> PRINT_CONTEXT = new BeanKey<GalleryPrintContext>("printContext");

    static final BeanKey<PhotosDemoManager> DEMO_MANAGER = new BeanKey<PhotosDemoManager>("photosDemoManager");

    /* android.media */
    static final BeanKey<MediaScannerConnection> MEDIA_SCANNER_CONNECTION = new BeanKey<MediaScannerConnection>("mediaScannerConnection");

    static final BeanKey<DialogManager> DIALOG_MANAGER = new BeanKey<DialogManager>("dialogManager");
    static final BeanKey<FacebookHelper> FACEBOOK_HELPER = new BeanKey<FacebookHelper>("facebookHelper");
    /**
     * The key is typed as plain View, so any view subclass can be held under it, and only the name
     * string says which view is meant.
     */
    static final BeanKey<View> VIDEO_CONTROLLER_ANCHOR_VIEW = new BeanKey<View>("videoControllerAnchorView");
    static final BeanKey<PopupAnchor> POPUP_ANCHOR = new BeanKey<PopupAnchor>("popupAnchor");
    static final BeanKey<ShareStore> SHARE_STORE = new BeanKey<ShareStore>("shareStore");
    /**
     * The key is typed as java.io.File for a directory; nothing here checks that the directory
     * exists.
     */
    static final BeanKey<File> SHARED_FILES_DIRECTORY = new BeanKey<File>("sharedFilesDirectory");

    /* android.view */
    static final BeanKey<LayoutInflater> LAYOUT_INFLATER = new BeanKey<LayoutInflater>("layoutInflater");

    /**
     * The constant says surface view while the type is GalleryView.
     */
    static final BeanKey<GalleryView> SURFACE_VIEW = new BeanKey<GalleryView>("surfaceView");
    /**
     * The name string is upper case like the constant, unlike its neighbours.
     */
    static final BeanKey<GalleryAccessibilityHelper> ACCESSIBILITY_HELPER = new BeanKey<GalleryAccessibilityHelper>("ACCESSIBILITY_HELPER");
    /**
     * From here down to MEDIA_ITEM_DRAWABLE_FACTORY, the name strings copy the class names in
     * upper camel case.
     */
    static final BeanKey<GalleryRenderer> GALLERY_RENDERER = new BeanKey<GalleryRenderer>("GalleryRenderer");
    static final BeanKey<ViewManager> VIEW_MANAGER = new BeanKey<ViewManager>("ViewManager");
    static final BeanKey<ViewDescriptorQuery> VIEW_DESCRIPTOR_QUERY = new BeanKey<ViewDescriptorQuery>("ViewDescriptorQuery");
    static final BeanKey<MediaItemDrawableFactory> MEDIA_ITEM_DRAWABLE_FACTORY = new BeanKey<MediaItemDrawableFactory>("MediaItemDrawableFactory");

    /**
     * These keys are named as profilers but are typed to the UIClickMetrics and
     * LaunchSourceMetrics classes, whose names are also used as the name strings.
     */
    static final BeanKey<UIClickMetrics> UI_METRICS_PROFILER = new BeanKey<UIClickMetrics>("UIClickMetrics");
    static final BeanKey<LaunchSourceMetrics> LAUNCH_SOURCE_PROFILER = new BeanKey<LaunchSourceMetrics>("LaunchSourceMetrics");

    /* com.amazon.gallery.framework.network.http.rest */
    static final BeanKey<RestClient> REST_CLIENT = new BeanKey<RestClient>("restClient");
    static final BeanKey<HttpFactory> HTTP_FACTORY = new BeanKey<HttpFactory>("httpFactory");
    static final BeanKey<UserManager> USER_MANAGER = new BeanKey<UserManager>("userManager");

    /**
     * KindleNetworkConnectivity extends NetworkConnectivity, so that subclass can be the object
     * held under this key.
     */
    static final BeanKey<NetworkConnectivity> NETWORK_CONNECTIVITY = new BeanKey<NetworkConnectivity>("networkConnectivity");
    static final BeanKey<NetworkThrottle> NETWORK_THROTTLE = new BeanKey<NetworkThrottle>("networkThrottle");
    static final BeanKey<DownloadManagerRetryWatchdog> DOWNLOAD_MANAGER_RETRY_WATCHDOG = new BeanKey<DownloadManagerRetryWatchdog>("downloadManagerRetryWatchdog");
    /**
     * This is the only lower-case snake_case name string in the interface.
     */
    static final BeanKey<EGLContextPreservingFactory> EGL_CONTEXT_FACTORY = new BeanKey<EGLContextPreservingFactory>("egl_context_factory");
    static final BeanKey<ViewTextureSource> VIEW_TEXTURE_SOURCE = new BeanKey<ViewTextureSource>("viewTextureSource");
    /**
     * The name string is "dpOpenHelper" and is not derived from the constant, so when tracing
     * uses, search for that string as well as the constant.
     */
    static final BeanKey<GalleryDBConnectionManager> DB_CONNECTION_MANAGER = new BeanKey<GalleryDBConnectionManager>("dpOpenHelper");
    static final BeanKey<ViewNotificationManager> VIEW_NOTIFICATION_MANAGER = new BeanKey<ViewNotificationManager>("viewNotificationManager");

    /**
     * Profiler comes from foundation.metrics, while the session, navigation, launch-time,
     * engagement and profiler-session keys below are typed to gallery.metrics classes.
     */
    static final BeanKey<Profiler> PROFILER = new BeanKey<Profiler>("profiler");
    static final BeanKey<SessionMetrics> SESSION_METRICS = new BeanKey<SessionMetrics>("sessionMetrics");
    static final BeanKey<NavigationMetrics> NAVIGATION_METRICS = new BeanKey<NavigationMetrics>("navigationMetrics");
    static final BeanKey<LaunchTimeMetrics> LAUNCH_TIME_METRICS = new BeanKey<LaunchTimeMetrics>("launchTimeMetrics");
    static final BeanKey<EngagementMetrics> ENGAGEMENT_METRICS = new BeanKey<EngagementMetrics>("engagementMetrics");
    static final BeanKey<ProfilerSession> PROFILER_SESSION = new BeanKey<ProfilerSession>("profilerSession");

    static final BeanKey<ActiveAccountAccessor> ACCOUNT_ACCESSOR = new BeanKey<ActiveAccountAccessor>("accountAccessor");
    /**
     * The constant says authenticating and the name string says authentication; both refer to
     * AuthenticationManager.
     */
    static final BeanKey<AuthenticationManager> AUTHENTICATING_MANAGER = new BeanKey<AuthenticationManager>("authenticationManager");
    /**
     * The add-photos pages and no-content overlay, which carry their state from screen to screen.
     */
    static final BeanKey<AddPhotosManager> ADD_PHOTOS_MANAGER = new BeanKey<AddPhotosManager>("addPhotosManager");
    /**
     * This key holds a list of keys rather than listeners: each element is itself a BeanKey whose
     * type extends AccountChangeListener, so reaching each listener takes a second lookup per
     * element.
     */
    static final BeanKey<List<BeanKey<? extends AccountChangeListener>>> ACCOUNT_CHANGE_LISTENER = new BeanKey<List<BeanKey<? extends AccountChangeListener>>>("accountChangeListener");

    /* com.amazon.gallery.framework.kindle.cms */
    static final BeanKey<KindleCMSClient> KINDLE_CMS_CLIENT = new BeanKey<KindleCMSClient>("cmsClient");
    static final BeanKey<CMSImageStore> CMS_IMAGE_STORE = new BeanKey<CMSImageStore>("cmsImageStore");
    static final BeanKey<CMSAsyncTaskRunner> CMS_ASYNC_TASK_RUNNER = new BeanKey<CMSAsyncTaskRunner>("cmsAsyncTaskRunner");
    static final BeanKey<CMSDB> CMS_DB = new BeanKey<CMSDB>("cmsDB");
    static final BeanKey<MLTItemTracker> MLT_ITEM_TRACKER = new BeanKey<MLTItemTracker>("mltItemTracker");

    static final BeanKey<DBMigrator> DB_MIGRATOR = new BeanKey<DBMigrator>("dbMigrator");

    /**
     * The constant has a generic name, but its type is the concrete ADriveSyncManager, so only
     * that class or a subclass fits.
     */
    static final BeanKey<ADriveSyncManager> SYNC_MANAGER = new BeanKey<ADriveSyncManager>("syncManager");
    static final BeanKey<GalleryDownloadManager> GALLERY_DOWNLOAD_MANAGER = new BeanKey<GalleryDownloadManager>("galleryDownloadManager");

    static final BeanKey<ActionRegistry> ACTION_REGISTRY = new BeanKey<ActionRegistry>("actionRegistry");

    /**
     * The key is typed to the CollectionListActivity class itself, so only that activity or a
     * subclass fits under it.
     */
    static final BeanKey<CollectionListActivity> CURRENT_COLLECTION_ACTIVITY = new BeanKey<CollectionListActivity>("collectionListActivity");

	/**
	 * The same pattern applies to FTUEFragmentActivity.
	 */
	static final BeanKey<FTUEFragmentActivity> CURRENT_FTUE_ACTIVITY = new BeanKey<FTUEFragmentActivity>("ftueFragmentActivity");

	// Time line dao and navigator
    static final BeanKey<TimelineNavigator> TIMELINE_NAVIGATOR = new BeanKey<TimelineNavigator>("timelineNavigator");
    /**
     * The constant and the name string both call it a DAO, but the key is typed to TimelineModel
     * from data.model.
     */
    static final BeanKey<TimelineModel> TIMELINE_DAO = new BeanKey<TimelineModel>("timelineDao");

    /**
     * AmazonInsights is a class from the com.amazon.insights library rather than from this app;
     * its helper has its own key on the next line.
     */
    static final BeanKey<AmazonInsights> AMAZON_INSIGHTS = new BeanKey<AmazonInsights>("amazonInsights");
    static final BeanKey<AmazonInsightsHelper> AMAZON_INSIGHTS_HELPER = new BeanKey<AmazonInsightsHelper>("amazonInsightsHelper");

    static final BeanKey<GalleryLenticularHelper> LENTICULAR_HELPER = new BeanKey<GalleryLenticularHelper>("lenticularHeloer");
    static final BeanKey<MultiSelectDrawableManager> MULTI_SELECT_DRAWABLE_MANAGER = new BeanKey<MultiSelectDrawableManager>("multiSelectDrawableManager");

    static final BeanKey<UploadNotificationHandler> UPLOAD_NOTIFICATION_HANDLER = new BeanKey<UploadNotificationHandler>("uploadNotificationHandler");

    static final BeanKey<AutoSaveManager> AUTO_SAVE_MANAGER = new BeanKey<AutoSaveManager>("autoSaveManager");
    static final BeanKey<CloudFrontConfig> CLOUD_FRONT_CONFIG = new BeanKey<CloudFrontConfig>("cloudFrontConfig");

    /**
     * This is the only BitmapPool key declared here.
     */
    static final BeanKey<BitmapPool> GLOBAL_BITMAP_POOL = new BeanKey<BitmapPool>("globalBitmapPool");
}
