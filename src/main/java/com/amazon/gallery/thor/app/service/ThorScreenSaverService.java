/*
 * Gives the framework's screensaver its container. It pulls the profiler, EGL context factory and
 * network connectivity from the application's bean factory, and builds one album provider. That
 * provider feeds both the renderer and the dream's injected fields.
 */
package com.amazon.gallery.thor.app.service;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.amazon.KindleFrameworkDependencyInjector;
import com.amazon.gallery.framework.screensaver.LastScreenSaverIndex;
import com.amazon.gallery.framework.screensaver.ScreenSaverContainer;
import com.amazon.gallery.framework.screensaver.SlideshowInteractionTracker;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;
import com.amazon.gallery.framework.screensaver.daydream.ScreenSaverService;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverRenderer;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.di.SlideShowActivityBeans;

/**
 * The device's screensaver: the photos dream over the application's data.
 */
public class ThorScreenSaverService extends ScreenSaverService {

    /**
     * Runs while the dream is constructed, before it has a context, so the renderer takes the
     * application's; the dream's @Inject fields get the album provider, trackers and profiler.
     */
    @Override
    protected final ScreenSaverContainer createScreenSaverContainer() {
        // The application singleton stands in for the dream's own context throughout this method.
        final ThorGalleryApplication app = ThorGalleryApplication.getInstance();
        final BeanFactory beans = app.getBeanFactory();
        final Profiler profiler = beans.getBean(Keys.PROFILER);
        // Created once and passed to both the renderer and the injector, so rendering and the
        // injected fields work from the same albums.
        final ScreenSaverAlbumProvider albumProvider = SlideShowActivityBeans.createAlbumProvider(app, beans);
        // The application is passed as the renderer's context, with null for the two arguments
        // this service does not supply.
        final ScreenSaverRenderer renderer = SlideShowActivityBeans.createRenderer(app, null, beans, albumProvider, null);
        // The same profiler instance goes to the interaction tracker and to the dream's own
        // injected profiler.
        KindleFrameworkDependencyInjector.inject(this, albumProvider, new SlideshowInteractionTracker(profiler),
                new LastScreenSaverIndex(app), profiler);
        return new ScreenSaverContainer(renderer, beans.getBean(Keys.EGL_CONTEXT_FACTORY), beans.getBean(Keys.NETWORK_CONNECTIVITY));
    }
}
