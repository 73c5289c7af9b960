/*
 * Interface for an overlay that is attached to an activity with a handler and listeners, shown in
 * a content mode, hidden, and detached; as a ViewStateListener it also receives view state
 * callbacks.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.os.Handler;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.framework.gallery.view.ViewStateListener;
import com.amazon.gallery.framework.kindle.ftue.ShowOverlayListener;

public interface NoContentOverlay extends ViewStateListener {
    /**
     * One value is passed to showNoContentMode together with a numeric source.
     */
    public enum ContentMode {
        CLOUD, DEVICE, ALL, CAMERA, VIDEOS
    }

    void attach(BeanAwareActivity activity, Handler handler, LeftNavController leftNavController
            , ShowOverlayListener showOverlayListener, Class onCloudTab);

    void detach();

    boolean isShowingNoContentMode();

    void showNoContentMode(long source, ContentMode mode);

    void hide();

    public void detachViewManager();
}
