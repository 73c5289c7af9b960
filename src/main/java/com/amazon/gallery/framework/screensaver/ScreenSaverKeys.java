package com.amazon.gallery.framework.screensaver;

import com.amazon.gallery.foundation.utils.di.BeanKey;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverRenderer;

/**
 * A list of keys to get beans from the BeanFactory
 */
public interface ScreenSaverKeys {
    /**
     * Renderer bean lookups must use the "screenSaverRenderer" key.
     */
    public static final BeanKey<ScreenSaverRenderer> SCREEN_SAVER_RENDERER = new BeanKey<ScreenSaverRenderer>("screenSaverRenderer");
}
