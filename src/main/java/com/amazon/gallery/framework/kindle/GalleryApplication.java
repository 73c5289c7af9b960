/*
 * Application base that, at start-up, turns on strict-mode checks, loads an account flag from
 * private preferences into a static field and sets upload defaults, and that responds to system
 * memory pressure by trimming the shared texture cache to a degree matching the trim level.
 */
package com.amazon.gallery.framework.kindle;

import android.content.ComponentCallbacks2;
import android.content.Context;

import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.di.BeanAwareApplication;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.ibf.IBFUtility;
import com.amazon.gallery.framework.network.upload.UploadPreferences;

public abstract class GalleryApplication extends BeanAwareApplication {

    private static final String TAG = GalleryApplication.class.getName();

    public GalleryApplication(BeanFactory factory) {
        super(factory);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Checks run from the most severe level down, so 80 (complete) or 60 (moderate) evicts all
        // textures, 40 (background) evicts half, and 20 (UI hidden) or lower keeps everything.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {

            GLogger.i(TAG, "ON_TRIM_MEMORY_Low memory event %d on Application, evict all", level);
            TextureLibrary.getInstance().trimMemory(TextureLibrary.TrimLevel.ALL);
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            GLogger.i(TAG, "ON_TRIM_MEMORY_Low memory event %d on Application , evict half", level);
            TextureLibrary.getInstance().trimMemory(TextureLibrary.TrimLevel.HALF);
        } else {
            GLogger.i(TAG, "ON_TRIM_MEMORY_Low memory event %d on Application, do nothing", level);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugAssert.enableStrictMode();
        // A missing key yields true, so on a first launch IBFUtility.isMentosAccount starts out
        // true.
        IBFUtility.isMentosAccount = getSharedPreferences("galleryKindleSharedPrefs",
                Context.MODE_PRIVATE).getBoolean("isMentosAccount", true);
        UploadPreferences.initializeDefaultPreferences(this);
    }

}
