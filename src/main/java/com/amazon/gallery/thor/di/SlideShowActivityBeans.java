/*
 * Builds the slide-show screen's beans. One album provider is created and shared by the
 * screensaver renderer and by the injection of the activity's fields. createAlbumProvider and
 * createRenderer are static and take the application BeanFactory, so they can build the same
 * objects where no activity exists. The renderer draws through
 * GalleryActivityBeans.createDrawableFactory with cloud images scaled to fit.
 */
package com.amazon.gallery.thor.di;

import android.app.Activity;
import android.content.Context;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.amazon.KindleFrameworkDependencyInjector;
import com.amazon.gallery.framework.kindle.amazon.ScreenModeManager;
import com.amazon.gallery.framework.screensaver.LastScreenSaverIndex;
import com.amazon.gallery.framework.screensaver.ScreenSaverKeys;
import com.amazon.gallery.framework.screensaver.ScreenSaverManager;
import com.amazon.gallery.framework.screensaver.SlideshowInteractionTracker;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverRenderer;
import com.amazon.gallery.thor.dagger.ThorScreenModeManager;

/**
 * The beans of the slide show screen: the screensaver renderer with its manager over the
 * application's data, and the stores and album provider that the screen's @Inject fields take.
 */
public class SlideShowActivityBeans extends BeanFactory {

    @Override
    public void init(final Context context) {
        // The context must be a BeanAwareActivity, or the cast throws.
        final BeanAwareActivity activity = (BeanAwareActivity) context;
        // The same provider instance goes to the renderer and to the injector, so both work on one
        // object.
        final ScreenSaverAlbumProvider albumProvider = createAlbumProvider(activity, activity.getApplicationBeanFactory());
        putBean(ScreenSaverKeys.SCREEN_SAVER_RENDERER, createRenderer(activity, activity, activity.getApplicationBeanFactory(),
                albumProvider, new ThorScreenModeManager()));
        // Fills the activity's injected fields with the network store, the disk store and the
        // album provider.
        KindleFrameworkDependencyInjector.inject(activity, activity.getApplicationBean(Keys.NETWORK_STORE),
                activity.getApplicationBean(Keys.DISK_STORE), albumProvider);
    }

    public static ScreenSaverAlbumProvider createAlbumProvider(final Context context, final BeanFactory app) {
        // Takes the application context, not the one passed in, together with the DAOs and cover
        // warehouse of app.
        return new ScreenSaverAlbumProvider(context.getApplicationContext(), app.getBean(Keys.MEDIA_ITEM_DAO), app.getBean(Keys.TAG_DAO),
                app.getBean(Keys.COVER_ID_WAREHOUSE), app.getBean(Keys.SORT_PREFERENCE_DAO));
    }

    /**
     * The renderer and its manager, drawing the items through the gallery's texture sources. A
     * dream has no activity and no screen mode manager.
     */
    public static ScreenSaverRenderer createRenderer(final Context context, final Activity activity, final BeanFactory app,
            final ScreenSaverAlbumProvider albumProvider, final ScreenModeManager screenModeManager) {
        // One profiler feeds both the interaction tracker and the manager. SCALE_TO_FIT shows
        // whole images, where the gallery grid uses SCALE_TO_FILL.
        final Profiler profiler = app.getBean(Keys.PROFILER);
        final ScreenSaverManager manager = new ScreenSaverManager(
                GalleryActivityBeans.createDrawableFactory(context, activity, app, ScaleMode.SCALE_TO_FIT), albumProvider,
                new LastScreenSaverIndex(context.getApplicationContext()), new SlideshowInteractionTracker(profiler),
                screenModeManager, profiler);
        return new ScreenSaverRenderer(context, manager, app.getBean(Keys.NETWORK_CONNECTIVITY), app.getBean(Keys.NAVIGATION_METRICS));
    }
}
