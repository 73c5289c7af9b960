/*
 * Gives an activity a single object for running the screensaver: it owns the GL surface view and
 * forwards nearly every call to the renderer's ScreenSaverManager. The injected constructor only
 * stores dependencies. init must run before any other call, since it creates the surface view,
 * attaches the renderer and calls onCreate on the manager. The resumeFrom variants reload
 * preferences and the album id, set a starting point and then call onResume. start and stop attach
 * or detach the input listeners and resume or pause the surface view.
 */
package com.amazon.gallery.framework.screensaver;

import android.content.Context;
import android.view.KeyEvent;

import com.amazon.gallery.foundation.gfx.EGLContextPreservingFactory;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverGLSurfaceView;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverRenderer;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverPreferences;

import javax.inject.Inject;

public class ScreenSaverContainer {
    private static final String TAG = ScreenSaverContainer.class.getName();

    private ScreenSaverGLSurfaceView surfaceView;
    private ScreenSaverRenderer renderer;
    private EGLContextPreservingFactory eglContextPreservingFactory;
    private NetworkConnectivity networkConnectivity;

    private ScreenSaverPreferences preference;
    private Runnable postTagDeleteTask;
    /**
     * Kept here so that preResumeInitialization can apply it again on every resume, not only when
     * setAlbumId is called.
     */
    private String albumId = null;
    private Runnable postTagsModifiedTask;

    @Inject
    public ScreenSaverContainer(final ScreenSaverRenderer renderer,
                                final EGLContextPreservingFactory eglContextPreservingFactory,
                                final NetworkConnectivity networkConnectivity) {
        this.renderer = renderer;
        this.eglContextPreservingFactory = eglContextPreservingFactory;
        this.networkConnectivity = networkConnectivity;

    }

    public final void init(Context context, ScreenSaverPreferences preference) {
        // Runs before the surface view exists; the renderer is attached to a new view on each
        // init.
        this.renderer.enableNetworkIndicator(true);
        this.surfaceView = new ScreenSaverGLSurfaceView(context);
        this.surfaceView.init(context, eglContextPreservingFactory);
        this.surfaceView.setRenderer(renderer);
        this.preference = preference;
        renderer.getScreenSaverManager().onCreate();
    }

    public final void registerPostTagDeleteTask(Runnable deleteTask) {
        this.postTagDeleteTask = deleteTask;
    }

    public final void setInteractive() {
        this.renderer.getScreenSaverManager();
        ScreenSaverManager.setInteractive();
    }

    public final void setMode(ScreenSaverMode mode) {
        this.renderer.getScreenSaverManager().setMode(mode);
    }

    public final void setAlbumId(String albumId) {
        this.albumId = albumId;
        this.renderer.getScreenSaverManager().setAlbumId(albumId);
    }

    public final void resumeFrom(ObjectID startingItem) {
        // Unlike the index-based variants, this one does not call changeState(0) after onResume.
        ScreenSaverManager screenSaverManager = preResumeInitialization();
        screenSaverManager.setCurrentImageId(startingItem);
        screenSaverManager.onResume();
    }

    /**
     * Shared first step of each resume: it reads the stored preferences again, pushes them to the
     * manager as config and applies the saved album id, so changes made while paused take effect.
     */
    private ScreenSaverManager preResumeInitialization() {
        preference.readValue();
        ScreenSaverManager screenSaverManager = renderer.getScreenSaverManager();
        screenSaverManager.refreshConfig(preference);
        screenSaverManager.setAlbumId(albumId);
        return screenSaverManager;
    }

    public final void resumeFrom(int startingIndex) {
        ScreenSaverManager screenSaverManager = preResumeInitialization();
        screenSaverManager.setStartingIndex(startingIndex);
        screenSaverManager.onResume();
        resumeScreenSaver();
    }

    public final void resumeFromSavedIndex() {
        ScreenSaverManager screenSaverManager = preResumeInitialization();
        screenSaverManager.setSavedIndex();
        screenSaverManager.onResume();
        resumeScreenSaver();
    }

    public final void pauseScreensaver() {
        // Pause and resume differ only in the value passed to changeState: 1 here, 0 in
        // resumeScreenSaver.
        this.renderer.getScreenSaverManager().changeState(1);
    }

    private void resumeScreenSaver() {
        this.renderer.getScreenSaverManager().changeState(0);
    }

    public final void stop() {
        // Listeners are removed before the view and manager pause, so no key or touch reaches a
        // paused manager.
        surfaceView.setOnKeyListener(null);
        surfaceView.setOnTouchListener(null);
        surfaceView.onPause();
        renderer.getScreenSaverManager().onPause();
    }

    public final void start() {
        // The manager itself handles key and touch events for the view; stop clears both listeners
        // again.
        surfaceView.setOnKeyListener(renderer.getScreenSaverManager());
        surfaceView.setOnTouchListener(renderer.getScreenSaverManager());
        surfaceView.onResume();
    }

    public final void restartScreenSaver() {
        // Preferences are read again before restart so that the new run uses current settings.
        preference.readValue();
        renderer.getScreenSaverManager().restart();
    }

    public final int getLastImageIndex() {
        return this.renderer.getScreenSaverManager().getLastIndex();
    }

    public final boolean isScreensaverPaused() {
        return this.renderer.getScreenSaverManager().isScreensaverPaused();
    }

    public final ScreenSaverGLSurfaceView getSurfaceView() {
        return this.surfaceView;
    }

    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Passes the event on in View.OnKeyListener form, with the surface view as the source view
        // and the event's own key code.
        return this.renderer.getScreenSaverManager().onKey(this.surfaceView, event.getKeyCode(), event);
    }

    public final NetworkConnectivity getNetworkConnectivity() {
        return networkConnectivity;
    }

    public final ScreenSaverRenderer getRenderer() {
        return renderer;
    }

    public final void setScreenSaverPauseListener(ScreenSaverPauseListener listener) {
        this.renderer.getScreenSaverManager().setScreenSaverPauseListener(listener);
    }

    public final void cleanup() {
        this.renderer.getScreenSaverManager().cleanup();
    }

    public final void registerTagChangeHandler(Runnable uiRefresh) {
        this.postTagsModifiedTask = uiRefresh;
    }
}
