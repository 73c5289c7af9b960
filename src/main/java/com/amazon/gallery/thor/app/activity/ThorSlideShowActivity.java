/*
 * Slide show activity for this app: it hands the base slide show activity its activity bean set,
 * turns off showHurleyHint, and supplies the screen saver container the base class asks for
 * through createScreenSaverContainer. The profiler, EGL context factory and connectivity come from
 * the application beans, while the renderer comes from the activity's own beans.
 */
package com.amazon.gallery.thor.app.activity;

import android.os.Bundle;

import com.amazon.gallery.foundation.gfx.EGLContextPreservingFactory;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.screensaver.ScreenSaverContainer;
import com.amazon.gallery.framework.screensaver.ScreenSaverKeys;
import com.amazon.gallery.framework.screensaver.activity.SlideShowActivity;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverRenderer;
import com.amazon.gallery.thor.di.SlideShowActivityBeans;

public class ThorSlideShowActivity extends SlideShowActivity {

    public ThorSlideShowActivity() {
        super(new SlideShowActivityBeans());
        showHurleyHint = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The profiler is assigned before super.onCreate, so the field already holds the
        // application profiler while the base class's creation runs.
        profiler = getApplicationBean(Keys.PROFILER);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final ScreenSaverContainer createScreenSaverContainer() {
        ScreenSaverRenderer screenSaverRenderer = getBean(ScreenSaverKeys.SCREEN_SAVER_RENDERER);
        EGLContextPreservingFactory eglContextFactory = getApplicationBean(Keys.EGL_CONTEXT_FACTORY);
        NetworkConnectivity networkConnectivity = getApplicationBean(Keys.NETWORK_CONNECTIVITY);
        return new ScreenSaverContainer(screenSaverRenderer, eglContextFactory, networkConnectivity);
    }
}
