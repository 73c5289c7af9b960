/*
 * Every StateChangeListener callback has an empty body here, so a subclass overrides only the ones
 * it needs and can still be registered with StateManager.addStateChangeListener, which may call it
 * from the loader thread.
 */
package com.amazon.photos.display.state;

/**
 * A {@link StateChangeListener} that ignores every change; subclasses handle those they need.
 */
public abstract class SimpleStateChangeListener implements StateChangeListener {

    @Override
    public void onStateChanged(final ViewState state) {
    }

    @Override
    public void onSetup() {
    }

    @Override
    public void onDeviceRotation() {
    }

    @Override
    public void onItemSelected() {
    }

    @Override
    public void onSyncComplete() {
    }

    @Override
    public void onFullScreenStateChange(final boolean inFullScreen) {
    }

    @Override
    public void onFullScreenStateChange(final ViewState nextState, final boolean inFullScreen) {
    }

    @Override
    public void onFocussedPhotoIndexChanged(final int focussedPhotoIndex, final ViewState state) {
    }
}
