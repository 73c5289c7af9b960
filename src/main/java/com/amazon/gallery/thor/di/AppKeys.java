/*
 * Declares typed bean keys for this app's own application objects, so a lookup such as
 * getApplicationBean(AppKeys.FEATURE_CHECKER) yields a FeatureChecker with no cast.
 * GalleryActivityBeans reads the first two keys and puts a bean under ON_HOVER_EVENT_PROVIDER.
 */
package com.amazon.gallery.thor.di;

import com.amazon.gallery.foundation.utils.di.BeanKey;
import com.amazon.gallery.thor.app.FeatureChecker;
import com.amazon.gallery.thor.app.ThorFreeTime;
import com.amazon.gallery.thor.nitro.OnHoverEventProvider;
import com.amazon.gallery.whisperplay.WhisperPlayConnectionManager;

/**
 * Keys of the application's beans that only this app has, beside those of Keys.
 */
public interface AppKeys {
    BeanKey<FeatureChecker> FEATURE_CHECKER = new BeanKey<FeatureChecker>("featureChecker");
    BeanKey<ThorFreeTime> THOR_FREE_TIME = new BeanKey<ThorFreeTime>("thorFreeTime");
    BeanKey<WhisperPlayConnectionManager> WHISPER_PLAY_CONNECTION_MANAGER = new BeanKey<WhisperPlayConnectionManager>("whisperPlayConnectionManager");
    BeanKey<OnHoverEventProvider> ON_HOVER_EVENT_PROVIDER = new BeanKey<OnHoverEventProvider>("onHoverEventProvider");
}
