/*
 * Builds the concrete MediaItemAction for a requested action class and wires it with collaborators
 * taken from the activity's bean container. The single static method first looks up every
 * collaborator. It then compares the requested class against a fixed set of classes and constructs
 * the matching action. For Facebook and generic sharing it picks one of two implementations
 * depending on whether a named package is installed. Some actions get the profiler or a post-share
 * action through setters after construction, so the returned object is fully wired before the
 * caller uses it.
 */
package com.amazon.gallery.framework.kindle.action;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.packagemanager.PackageHelper;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.actions.DownloadAction;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.gallery.actions.FacebookAction;
import com.amazon.gallery.framework.gallery.actions.GenericShareAction;
import com.amazon.gallery.framework.gallery.actions.LaunchAviary;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.actions.ShareMediaItemAction;
import com.amazon.gallery.framework.gallery.actions.ShareToEmailAction;
import com.amazon.gallery.framework.gallery.actions.UnifiedShareAction;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.gallery.metrics.EngagementMetrics;
import com.amazon.gallery.framework.gallery.print.GalleryPrintContext;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.download.GalleryDownloadManager;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;

/**
 * Holds no state, and every call resolves its collaborators afresh from the supplied activity.
 */
public class ActionFactory {

    /**
     * Returns a new action for actionClass or throws IllegalArgumentException. The result is typed
     * as MediaItemAction rather than T because the built object can be a different class from the
     * one requested: a FacebookAction request yields ExportFacebookAction or
     * ExportFacebookThroughUnifiedShareAction.
     */
    public static <T extends MediaItemAction> MediaItemAction createAction(BeanAwareActivity context, Class<T> actionClass) {
        
        // Every collaborator is fetched up front on each call, whatever branch is taken, so each
        // key is looked up even when the chosen action never uses its bean.
        DiskStore diskStore = context.getApplicationBean(Keys.DISK_STORE);
        NetworkStore networkStore = context.getApplicationBean(Keys.NETWORK_STORE);
        MediaItemDao mediaItemDao = context.getApplicationBean(Keys.MEDIA_ITEM_DAO);
        MediaStoreHelper mediaStoreHelper = context.getApplicationBean(Keys.MEDIA_STORE_HELPER);
        RestClient restClient = context.getApplicationBean(Keys.REST_CLIENT);
        NetworkConnectivity networkConnectivity = context.getApplicationBean(Keys.NETWORK_CONNECTIVITY);
        DialogManager dialogManager = context.getApplicationBean(Keys.DIALOG_MANAGER);
        ShareStore shareStore = context.getApplicationBean(Keys.SHARE_STORE);
        // The view manager, the editor launcher and the print context come from getBean, while the
        // rest come from getApplicationBean.
        ViewManager viewManager = context.getBean(Keys.VIEW_MANAGER);
        TagDao tagDao = context.getApplicationBean(Keys.TAG_DAO);
        SortTypeDao sortTypeDao = context.getApplicationBean(Keys.SORT_PREFERENCE_DAO);
        GalleryDownloadManager downloadManager = context.getApplicationBean(Keys.GALLERY_DOWNLOAD_MANAGER);
        PhotosDemoManager photosDemoManager = context.getApplicationBean(Keys.DEMO_MANAGER);
        LaunchAviary launchAviary = context.getBean(Keys.LAUNCH_AVIARY);
        GalleryPrintContext printContext = context.getBean(Keys.PRINT_CONTEXT);
        Profiler profiler = context.getApplicationBean(Keys.PROFILER);
        EngagementMetrics engagementMetrics = context.getApplicationBean(Keys.ENGAGEMENT_METRICS);
        ActiveAccountAccessor accountAccessor = context.getApplicationBean(Keys.ACCOUNT_ACCESSOR);

        MediaItemAction action;
        // Matching uses == on Class objects, so only the exact listed classes match. A subclass of
        // a listed class, say DeleteAction, falls through to the final else and is rejected.
        if (actionClass == FacebookAction.class) {
            // When the named package is installed, the Facebook export goes through that package's
            // share activity; otherwise the in-app ExportFacebookActivity flow is used. The
            // generic share branch below makes the same check.
            if (PackageHelper.isPackageExists(context, "com.amazon.socialplatform")) {
                action = new ExportFacebookThroughUnifiedShareAction(context, restClient, networkConnectivity, photosDemoManager, shareStore, profiler);
            } else {
                action = new ExportFacebookAction(context, restClient, photosDemoManager, networkConnectivity, diskStore, profiler);
            }
        } else if (actionClass == GenericShareAction.class) {
            if (PackageHelper.isPackageExists(context, "com.amazon.socialplatform")) {
                action = new UnifiedShareAction(context, networkConnectivity, photosDemoManager, shareStore, restClient, profiler);
            } else {
                action = new ShareMediaItemAction(context, dialogManager, networkConnectivity, photosDemoManager, shareStore, restClient, profiler);
            }
        } else if (actionClass == EditMediaItemAction.class) {
            // Here the profiler is set after construction, unlike the share actions that take it
            // in their constructors. Leaving out the setter call would leave this action without
            // one.
            action = new EditMediaItemAction(context, viewManager, networkConnectivity, photosDemoManager, launchAviary, shareStore, diskStore, networkStore);
            ((EditMediaItemAction) action).setProfiler(profiler);
        } else if (actionClass == PrintAction.class) {
            action = new PrintAction(context, networkConnectivity, photosDemoManager, printContext, shareStore);
            ((PrintAction) action).setProfiler(profiler);
        } else if (actionClass == DeleteAction.class) {
            action = new DeleteAction(context, viewManager, dialogManager, networkConnectivity, photosDemoManager,
                    mediaItemDao, tagDao, sortTypeDao, restClient, mediaStoreHelper, engagementMetrics);
            ((DeleteAction) action).setProfiler(profiler);
        } else if (actionClass == ShareToEmailAction.class) {
            action = new ShareToEmailAction(context, networkConnectivity, photosDemoManager, shareStore, restClient, profiler);
            ((ShareToEmailAction) action).setPostShareAction(new ShareToEmailPostAction(context));
        } else if (actionClass == DownloadAction.class) {
            // DownloadAction is assembled through its builder's public fields, and each field is
            // set before build() creates the action.
            DownloadAction.Builder builder = new DownloadAction.Builder();
            builder.context = context;
            builder.viewManager = viewManager;
            builder.networkConnectivity = networkConnectivity;
            builder.photosDemoManager = photosDemoManager;
            builder.mediaItemDao = mediaItemDao;
            builder.restClient = restClient;
            builder.downloadManager = downloadManager;
            action = builder.build();
            ((DownloadAction) action).setProfiler(profiler);
        } else if (actionClass == ManualUploadAction.class) {
            // The upload and info actions get no profiler, either in the constructor or by setter.
            action = new ManualUploadAction(context, networkConnectivity, photosDemoManager, restClient, mediaItemDao, accountAccessor);
        } else if (actionClass == InfoAction.class) {
            action = new InfoAction(context, networkConnectivity, photosDemoManager);
        } else {
            // A null actionClass also reaches this line, and there it fails with
            // NullPointerException from getSimpleName instead.
            throw new IllegalArgumentException("Action type not supported: " + actionClass.getSimpleName());
        }

        return action;
    }
}
