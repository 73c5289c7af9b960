/*
 * Configures the gallery view manager for WhisperPlay on Thor. The connection manager comes from
 * the application's bean registry. After the base init, the divider typefaces and timeline styles
 * are overridden, and shadows are drawn only for layouts that are not collections.
 */
package com.amazon.gallery.thor.whisperplay;

import android.app.Activity;
import android.graphics.Typeface;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.kindle.timeline.TimelineNavigatorListImpl;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.gallery.whisperplay.WhisperPlayConnectionManager;
import com.amazon.gallery.whisperplay.config.WhisperPlayGalleryViewManagerConfig;

public final class ThorWhisperPlayGalleryViewManagerConfig extends WhisperPlayGalleryViewManagerConfig {

    public ThorWhisperPlayGalleryViewManagerConfig(Activity activity) {
        super(activity);
    }

    @Override
    protected final WhisperPlayConnectionManager getWhisperPlayConnectionManager() {
        return ThorGalleryApplication.<WhisperPlayConnectionManager>getBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER);
    }

    @Override
    public final void init() {
        // The base init runs first, and the overrides below are then applied to its
        // dividerTextureFactory and timelineNavigator. The navigator is cast to
        // TimelineNavigatorListImpl, so it must be that type.
        super.init();
        // Typeface.create looks the font up by family name and falls back to the default family,
        // with the requested style, if that family is missing.
        final Typeface bold = Typeface.create("Amazon Regular", Typeface.BOLD);
        final Typeface thin = Typeface.create("Amazon Light", Typeface.NORMAL);
        dividerTextureFactory.boldTypeface = bold;
        dividerTextureFactory.thinTypeface = thin;
        ((TimelineNavigatorListImpl)timelineNavigator).setYearStyle();
        ((TimelineNavigatorListImpl)timelineNavigator).setMonthStyle();
        ((TimelineNavigatorListImpl)timelineNavigator).setActiveMonthStyle();
    }

    @Override
    public final boolean isShadowEnabled(LayoutType layoutType) {
        // For example, a collection layout returns false and gets no shadow.
        return !layoutType.isCollection();
    }
}
