/*
 * Builds and wires the per-activity objects of a gallery screen. init creates the shared GL view,
 * renderer, timeline, multi-select and accessibility objects, and picks a view manager config from
 * the launch intent and the mode. It then links config, view manager, renderer and GL view to each
 * other and stores the results as beans under Keys and AppKeys. SlideShowActivityBeans also uses
 * the static createDrawableFactory to build the same texture-source chain with a different cloud
 * scale mode. Order matters: the config receives its collaborators before config.init, and the
 * action registry is filled before the edit action and the context menu read from it.
 */
package com.amazon.gallery.thor.di;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.amazon.fireos.capability.Capability;
import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.texture.AndroidUriTextureSource;
import com.amazon.gallery.foundation.gfx.texture.LocalUriTextureSource;
import com.amazon.gallery.foundation.gfx.texture.LocalVideoThumbnailTextureSource;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureSource;
import com.amazon.gallery.foundation.ui.contextmenu.ContextMenu;
import com.amazon.gallery.foundation.ui.contextmenu.PopupAnchor;
import com.amazon.gallery.foundation.ui.layout.LayoutVirtualViewManager;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreSyncProvider;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.CloudTextureSource;
import com.amazon.gallery.framework.gallery.DeviceTextureSource;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.gallery.actions.ActionRegistry;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.actions.DownloadAction;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.gallery.actions.FacebookAction;
import com.amazon.gallery.framework.gallery.actions.GenericShareAction;
import com.amazon.gallery.framework.gallery.actions.ShareToEmailAction;
import com.amazon.gallery.framework.gallery.app.GalleryAccessibilityHelper;
import com.amazon.gallery.framework.gallery.app.GalleryView;
import com.amazon.gallery.framework.gallery.app.overlay.FreetimeOverlayFactory;
import com.amazon.gallery.framework.gallery.app.overlay.ItemOrCollectionOverlayFactory;
import com.amazon.gallery.framework.gallery.app.overlay.SingleItemOverlayFactory;
import com.amazon.gallery.framework.gallery.app.overlay.BaseOverlayFactory;
import com.amazon.gallery.framework.gallery.utils.DeviceAssetCutter;
import com.amazon.gallery.framework.gallery.video.VideoTextureSource;
import com.amazon.gallery.framework.gallery.view.ViewDescriptorQuery;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.action.ActionFactory;
import com.amazon.gallery.framework.kindle.action.InfoAction;
import com.amazon.gallery.framework.kindle.activity.Chooser;
import com.amazon.gallery.framework.kindle.activity.LauncherActivity;
import com.amazon.gallery.framework.kindle.config.ChooserViewManagerConfig;
import com.amazon.gallery.framework.kindle.config.FreetimeViewManagerConfig;
import com.amazon.gallery.framework.kindle.config.GalleryViewManagerConfig;
import com.amazon.gallery.framework.kindle.edit.AviaryProcessImageEditsUtil;
import com.amazon.gallery.framework.kindle.edit.NitroProcessImageEditsUtil;
import com.amazon.gallery.framework.kindle.gfx.KindleRenderer;
import com.amazon.gallery.framework.kindle.timeline.TimelineNavigatorListImpl;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.thor.app.FeatureChecker;
import com.amazon.gallery.thor.app.ThorFreeTime;
import com.amazon.gallery.thor.app.ThorMediaItemDrawableFactory;
import com.amazon.gallery.thor.app.ui.GalleryViewManager;
import com.amazon.gallery.thor.aviary.FreetimeLaunchAviary;
import com.amazon.gallery.thor.aviary.ThorLaunchAviary;
import com.amazon.gallery.thor.nitro.GallerySipFlowManager;
import com.amazon.gallery.thor.print.ThorPrintContext;
import com.amazon.gallery.thor.whisperplay.ThorWhisperPlayGalleryViewManagerConfig;
import com.amazon.gallery.thor.dagger.ThorContextMenuFactory;

import java.util.HashMap;

/**
 * The beans of a gallery screen: the GL view and its renderer, the view manager over the
 * application's data with the configuration of the screen's mode (picking, FreeTime or the full
 * gallery), the drawables' texture sources, the timeline, the multi-select, the item actions and
 * their context menu, and the inflater that puts the GL view in the screen's layout.
 */
public class GalleryActivityBeans extends BeanFactory {

    /**
     * The context must be a BeanAwareActivity, or the cast throws ClassCastException.
     * Application-wide stores and DAOs come from the activity's application beans, while the
     * objects built here are put into this factory.
     */
    @Override
    public void init(final Context context) {
        final BeanAwareActivity activity = (BeanAwareActivity) context;
        final FeatureChecker featureChecker = activity.getApplicationBean(AppKeys.FEATURE_CHECKER);
        final DiskStore diskStore = activity.getApplicationBean(Keys.DISK_STORE);
        final NetworkConnectivity networkConnectivity = activity.getApplicationBean(Keys.NETWORK_CONNECTIVITY);

        // Each object created here is a single instance shared by the beans and by the wiring
        // below. So the bean under Keys.SURFACE_VIEW is the very view the renderer is attached to.
        final GalleryView surfaceView = new GalleryView(activity, activity.getApplicationBean(Keys.EGL_CONTEXT_FACTORY));
        final KindleRenderer renderer = new KindleRenderer(activity);
        final MultiSelectDrawableManager multiSelectManager = new MultiSelectDrawableManager();
        final TimelineNavigatorListImpl timelineNavigator = new TimelineNavigatorListImpl(activity);
        final LayoutVirtualViewManager layoutVirtualViewManager = new LayoutVirtualViewManager();
        final GalleryAccessibilityHelper accessibilityHelper = new GalleryAccessibilityHelper(surfaceView, layoutVirtualViewManager);
        final PopupAnchor popupAnchor = new PopupAnchor(activity);
        putBean(Keys.SURFACE_VIEW, surfaceView);
        putBean(Keys.GALLERY_RENDERER, renderer);
        putBean(Keys.MULTI_SELECT_DRAWABLE_MANAGER, multiSelectManager);
        putBean(Keys.TIMELINE_NAVIGATOR, timelineNavigator);
        putBean(Keys.ACCESSIBILITY_HELPER, accessibilityHelper);
        putBean(Keys.POPUP_ANCHOR, popupAnchor);
        // The inflater returns this same surfaceView wherever a layout names GalleryView, so the
        // view placed by the layout is the one wired in this method.
        putBean(Keys.LAYOUT_INFLATER, createLayoutInflater(activity, surfaceView));

        // Chosen from the intent action, then the free-time flag, then the feature checker; see
        // createConfig.
        final GalleryViewManagerConfig config = createConfig(activity, featureChecker);
        final GalleryViewManager viewManager = new GalleryViewManager(activity, config,
                activity.getApplicationBean(Keys.MEDIA_ITEM_DAO), activity.getApplicationBean(Keys.TAG_DAO),
                activity.getApplicationBean(Keys.SORT_PREFERENCE_DAO), activity.getApplicationBean(Keys.TIMELINE_DAO),
                renderer, activity.getApplicationBean(Keys.DEMO_MANAGER), new ViewDescriptorQuery(),
                activity.getApplicationBean(Keys.USER_MANAGER), timelineNavigator);
        putBean(Keys.VIEW_MANAGER, viewManager);

        // These setters run before config.init at the end of this block, so init sees the
        // renderer, view manager, timeline and multi-select manager.
        config.setGalleryRenderer(renderer);
        config.setViewManager(viewManager);
        config.setTimelineNavigator(timelineNavigator);
        config.setMultiSelectManager(multiSelectManager);
        // Read from the same THOR_FREE_TIME bean that createConfig consults. A pick intent still
        // gets the chooser config there, even when freeTime is true here.
        final boolean freeTime = activity.getApplicationBean(AppKeys.THOR_FREE_TIME).isFreeTime();
        final BaseOverlayFactory collectionOverlays = freeTime ? new FreetimeOverlayFactory() : new ItemOrCollectionOverlayFactory();
        final BaseOverlayFactory singleOverlays = new SingleItemOverlayFactory();
        final ViewTextureSource viewTextureSource = new ViewTextureSource();
        // Each overlay factory gets its own inflated-view cache, but both share one
        // ViewTextureSource.
        for (BaseOverlayFactory overlays : new BaseOverlayFactory[] {collectionOverlays, singleOverlays}) {
            overlays.setContext(activity);
            overlays.setInflatedViewCache(new HashMap<String, View>());
            overlays.setTextureSource(viewTextureSource);
        }
        // The one collection factory serves both the all-photos and the common overlays.
        config.setAllPhotosOverlayFactory(collectionOverlays);
        config.setCommonOverlayFactory(collectionOverlays);
        config.setSingleOverlayFactory(singleOverlays);
        config.init();

        // The activity is passed as both context and activity. Cloud images fill their cells
        // (SCALE_TO_FILL), where the slide show uses SCALE_TO_FIT.
        final MediaItemDrawableFactory drawableFactory = createDrawableFactory(activity, activity,
                activity.getApplicationBeanFactory(), ScaleMode.SCALE_TO_FILL);
        drawableFactory.setViewManager(viewManager);
        putBean(Keys.MEDIA_ITEM_DRAWABLE_FACTORY, drawableFactory);

        // The constructors did not take these links, so they are set here once view manager,
        // renderer, GL view and drawable factory all exist.
        viewManager.setMultiSelectManager(multiSelectManager);
        viewManager.setLayoutVirtualViewManager(layoutVirtualViewManager);
        viewManager.setMediaItemDrawableFactory(drawableFactory);
        viewManager.setProfiler(activity.getApplicationBean(Keys.PROFILER));
        viewManager.setGalleryAccessibilityHelper(accessibilityHelper);
        renderer.setViewManager(viewManager);
        renderer.setLayoutVirtualViewManager(layoutVirtualViewManager);
        renderer.setNetworkConnectivity(networkConnectivity);
        renderer.addSceneLoadListener(activity.getApplicationBean(Keys.NAVIGATION_METRICS));
        surfaceView.setRenderer(renderer);
        surfaceView.setViewManager(viewManager);
        surfaceView.setAccessibilityHelper(accessibilityHelper);

        putBean(Keys.PRINT_CONTEXT, new ThorPrintContext());
        // Like the collection overlays, the edit launcher follows freeTime.
        putBean(Keys.LAUNCH_AVIARY, freeTime ? new FreetimeLaunchAviary(activity) : new ThorLaunchAviary(activity));
        final MediaScannerConnection mediaScannerConnection = activity.getApplicationBean(Keys.MEDIA_SCANNER_CONNECTION);
        final MediaStoreSyncProvider mediaStoreSyncProvider = activity.getApplicationBean(Keys.MEDIA_STORE_SYNC_PROVIDER);
        // One DeviceAssetCutter and the same stores feed both edit processors, which take
        // identical arguments.
        final DeviceAssetCutter deviceAssetCutter = new DeviceAssetCutter(activity.getApplicationContext(), diskStore);
        putBean(Keys.AVIARY_PROCESS_IMAGE_EDITS_UTIL, new AviaryProcessImageEditsUtil(activity.getApplicationBean(Keys.MEDIA_ITEM_DAO),
                deviceAssetCutter, diskStore, mediaScannerConnection, mediaStoreSyncProvider, activity.getApplicationContext(),
                activity.getApplicationBean(Keys.NETWORK_STORE)));
        putBean(Keys.NITRO_PROCESS_IMAGE_EDITS_UTIL, new NitroProcessImageEditsUtil(activity.getApplicationBean(Keys.MEDIA_ITEM_DAO),
                deviceAssetCutter, diskStore, mediaScannerConnection, mediaStoreSyncProvider, activity.getApplicationContext(),
                activity.getApplicationBean(Keys.NETWORK_STORE)));
        // Both the platform capability and the app's feature check must pass. Only then is the sip
        // flow manager attached to the GL view, registered as a view-state listener and put under
        // ON_HOVER_EVENT_PROVIDER; otherwise this factory has no bean under that key.
        if (Capability.isFeatureAvailable("NITRO") && featureChecker.hasNitro()) {
            final GallerySipFlowManager sipFlowManager = new GallerySipFlowManager(layoutVirtualViewManager, activity,
                    activity.getApplicationBean(Keys.REST_CLIENT), activity.getApplicationBean(Keys.SHARE_STORE), networkConnectivity,
                    diskStore);
            sipFlowManager.attachToView(surfaceView);
            viewManager.addViewStateListener(sipFlowManager);
            putBean(AppKeys.ON_HOVER_EVENT_PROVIDER, sipFlowManager);
        }

        // Each action class is built for this activity through ActionFactory and registered under
        // its class, so getAction with that class returns that instance. The array gives the
        // registration order.
        final ActionRegistry actionRegistry = new ActionRegistry();
        for (Class<? extends com.amazon.gallery.framework.gallery.actions.MediaItemAction> action : new Class[] {
                GenericShareAction.class, ShareToEmailAction.class, FacebookAction.class, EditMediaItemAction.class,
                DownloadAction.class, DeleteAction.class, InfoAction.class}) {
            actionRegistry.addAction(action, ActionFactory.createAction(activity, action));
        }
        putBean(Keys.ACTION_REGISTRY, actionRegistry);
        // Only the free-time config's controller receives the edit action. This must come after
        // the loop that registers it.
        if (config instanceof FreetimeViewManagerConfig) {
            ((FreetimeViewManagerConfig) config).freetimeController.editAction = actionRegistry.getAction(EditMediaItemAction.class);
        }
        // Built last, from the registry's context-menu actions, and anchored at the shared popup
        // anchor.
        config.setContextMenu(new ContextMenu(activity, popupAnchor, actionRegistry.getContextMenuActions(),
                new ThorContextMenuFactory()));
    }

    /**
     * The drawables' factory over the gallery's texture sources, with cloud images scaled in the
     * mode. A dream has no activity.
     */
    public static MediaItemDrawableFactory createDrawableFactory(final Context context, final Activity activity,
            final BeanFactory app, final ScaleMode cloudScaleMode) {
        // All shared objects come from the BeanFactory app, so this works for a screen and for a
        // dream alike. activity may be null there; it only reaches setActivityContext.
        final DiskStore diskStore = app.getBean(Keys.DISK_STORE);
        final Context appContext = context.getApplicationContext();
        final MediaItemDrawableFactory drawableFactory = new ThorMediaItemDrawableFactory();
        final AndroidUriTextureSource androidUriTextureSource = new AndroidUriTextureSource();
        androidUriTextureSource.setContext(appContext);
        androidUriTextureSource.setProfiler(app.getBean(Keys.PROFILER));
        // No native decoder on this host: local images decode through Android's.
        final LocalUriTextureSource localUriTextureSource = new LocalUriTextureSource(null, androidUriTextureSource);
        // One LocalUriTextureSource backs the local, device and video-thumbnail sources, so all
        // three decode local files the same way.
        drawableFactory.setLocalTextureSource(localUriTextureSource);
        drawableFactory.setDeviceTextureSource(new DeviceTextureSource(localUriTextureSource, diskStore,
                new DeviceAssetCutter(appContext, diskStore)));
        drawableFactory.setCloudTextureSource(new CloudTextureSource(app.getBean(Keys.NETWORK_STORE), diskStore, cloudScaleMode));
        drawableFactory.setVideoThumbnailTextureSource(new LocalVideoThumbnailTextureSource(appContext, localUriTextureSource));
        drawableFactory.setVideoTextureSource(new VideoTextureSource(app.getBean(Keys.REST_CLIENT)));
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one.
        drawableFactory.setUIHandler(new Handler());
        drawableFactory.setActivityContext(activity);
        drawableFactory.setDiskStore(diskStore);
        drawableFactory.setNetworkConnectivity(app.getBean(Keys.NETWORK_CONNECTIVITY));
        return drawableFactory;
    }

    /**
     * Picking gets the picker's configuration, FreeTime its own, and the full gallery the rest.
     */
    private static GalleryViewManagerConfig createConfig(final BeanAwareActivity activity, final FeatureChecker featureChecker) {
        // Picking (ACTION_PICK or ACTION_GET_CONTENT) is tested first, so a pick in the free-time
        // mode still gets the chooser config. A null action matches neither test and falls through
        // to the mode checks.
        final String action = activity.getIntent().getAction();
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            final ChooserViewManagerConfig config = new ChooserViewManagerConfig(activity, new Chooser() {
                @Override
                public void finishActivityAndAttachResult(Uri pictureUri, String mimeType) {
                    // Returns the chosen uri with its mime type to the caller of the pick, then
                    // closes the screen.
                    activity.setResult(android.app.Activity.RESULT_OK, new Intent().setDataAndType(pictureUri, mimeType));
                    activity.finish();
                }

                @Override
                public String getImageMediaType() {
                    // The cast requires the screen to be a LauncherActivity; any other activity
                    // throws ClassCastException here.
                    return ((LauncherActivity) activity).getImageMediaType();
                }
            }, activity.getApplicationBean(Keys.SHARE_STORE), activity.getApplicationBean(Keys.MEDIA_STORE_HELPER));
            return config;
        }
        final ThorFreeTime freeTime = activity.getApplicationBean(AppKeys.THOR_FREE_TIME);
        if (freeTime.isFreeTime()) {
            // The free-time config takes its timeline flag from the feature checker.
            return new FreetimeViewManagerConfig(activity, featureChecker.hasTimeline());
        }
        return featureChecker.hasWhisperplay() ? new ThorWhisperPlayGalleryViewManagerConfig(activity)
                : new GalleryViewManagerConfig(activity);
    }

    /**
     * Inflates the screen's layouts with the screen's GL view in the place of the layout's
     * GalleryView.
     */
    private static LayoutInflater createLayoutInflater(final BeanAwareActivity activity, final GalleryView surfaceView) {
        // cloneInContext gives a private inflater, so the factory set next does not touch the
        // activity's shared inflater, which accepts only one factory.
        final LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // The parent-aware call ignores the parent and takes the same path.
                return onCreateView(name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The tag must be the fully qualified class name. The view takes the tag's id
                // attribute, or NO_ID when the tag has none.
                if (GalleryView.class.getName().equals(name)) {
                    surfaceView.setId(attrs.getIdAttributeResourceValue(View.NO_ID));
                    return surfaceView;
                }
                // Returning null lets the inflater create every other tag in the usual way.
                return null;
            }
        });
        return inflater;
    }
}
