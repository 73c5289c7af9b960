package com.amazon.gallery.thor.di;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.texture.AndroidUriTextureSource;
import com.amazon.gallery.foundation.gfx.texture.LocalUriTextureSource;
import com.amazon.gallery.foundation.gfx.texture.LocalVideoThumbnailTextureSource;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.CloudTextureSource;
import com.amazon.gallery.framework.gallery.DeviceTextureSource;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.gallery.utils.DeviceAssetCutter;
import com.amazon.gallery.framework.gallery.video.VideoTextureSource;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.amazon.ScreenModeManager;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.screensaver.LastScreenSaverIndex;
import com.amazon.gallery.framework.screensaver.ScreenSaverKeys;
import com.amazon.gallery.framework.screensaver.ScreenSaverManager;
import com.amazon.gallery.framework.screensaver.SlideshowInteractionTracker;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverRenderer;
import com.amazon.gallery.thor.app.ThorMediaItemDrawableFactory;
import com.amazon.gallery.thor.dagger.ThorScreenModeManager;

import java.lang.reflect.Field;

import javax.inject.Inject;

/**
 * The beans of the slide show screen: the screensaver renderer with its manager over the
 * application's data, and the stores and album provider that the screen's @Inject fields take.
 */
public class SlideShowActivityBeans extends BeanFactory {

    @Override
    public void init(final Context context) {
        final BeanAwareActivity activity = (BeanAwareActivity) context;
        final ScreenSaverAlbumProvider albumProvider = createAlbumProvider(activity, activity.getApplicationBeanFactory());
        putBean(ScreenSaverKeys.SCREEN_SAVER_RENDERER, createRenderer(activity, activity, activity.getApplicationBeanFactory(),
                albumProvider, new ThorScreenModeManager()));
        inject(activity, activity.getApplicationBean(Keys.NETWORK_STORE), activity.getApplicationBean(Keys.DISK_STORE), albumProvider);
    }

    public static ScreenSaverAlbumProvider createAlbumProvider(final Context context, final BeanFactory app) {
        return new ScreenSaverAlbumProvider(context.getApplicationContext(), app.getBean(Keys.MEDIA_ITEM_DAO), app.getBean(Keys.TAG_DAO),
                app.getBean(Keys.COVER_ID_WAREHOUSE), app.getBean(Keys.SORT_PREFERENCE_DAO));
    }

    /**
     * The renderer and its manager, drawing the items through the gallery's texture sources. A
     * dream has no activity and no screen mode manager.
     */
    public static ScreenSaverRenderer createRenderer(final Context context, final Activity activity, final BeanFactory app,
            final ScreenSaverAlbumProvider albumProvider, final ScreenModeManager screenModeManager) {
        final DiskStore diskStore = app.getBean(Keys.DISK_STORE);
        final NetworkConnectivity networkConnectivity = app.getBean(Keys.NETWORK_CONNECTIVITY);
        final Profiler profiler = app.getBean(Keys.PROFILER);
        final Context appContext = context.getApplicationContext();

        final MediaItemDrawableFactory drawableFactory = new ThorMediaItemDrawableFactory();
        final AndroidUriTextureSource androidUriTextureSource = new AndroidUriTextureSource();
        androidUriTextureSource.setContext(appContext);
        androidUriTextureSource.setProfiler(profiler);
        // No native decoder on this host: local images decode through Android's.
        final LocalUriTextureSource localUriTextureSource = new LocalUriTextureSource(null, androidUriTextureSource);
        drawableFactory.setLocalTextureSource(localUriTextureSource);
        drawableFactory.setDeviceTextureSource(new DeviceTextureSource(localUriTextureSource, diskStore,
                new DeviceAssetCutter(appContext, diskStore)));
        drawableFactory.setCloudTextureSource(new CloudTextureSource(app.getBean(Keys.NETWORK_STORE), diskStore,
                ScaleMode.SCALE_TO_FIT));
        drawableFactory.setVideoThumbnailTextureSource(new LocalVideoThumbnailTextureSource(appContext, localUriTextureSource));
        drawableFactory.setVideoTextureSource(new VideoTextureSource(app.getBean(Keys.REST_CLIENT)));
        drawableFactory.setUIHandler(new Handler());
        drawableFactory.setActivityContext(activity);
        drawableFactory.setDiskStore(diskStore);
        drawableFactory.setNetworkConnectivity(networkConnectivity);

        final ScreenSaverManager manager = new ScreenSaverManager(drawableFactory, albumProvider,
                new LastScreenSaverIndex(appContext), new SlideshowInteractionTracker(profiler), screenModeManager, profiler);
        return new ScreenSaverRenderer(context, manager, networkConnectivity, app.getBean(Keys.NAVIGATION_METRICS));
    }

    /**
     * Fills each empty @Inject field of the target, its superclasses' too, with the first of the
     * beans that fits it.
     */
    public static void inject(final Object target, final Object... beans) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    for (final Object bean : beans) {
                        if (field.get(target) == null && field.getType().isInstance(bean)) {
                            field.set(target, bean);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Can't inject " + field, e);
                }
            }
        }
    }
}
