package com.amazon.photos.display.state;

/**
 * Told by the {@link StateManager} how the photo view changes.
 */
public interface StateChangeListener {

    /** The view shows a new state. */
    void onStateChanged(ViewState state);

    /** The view was laid out for the first time. */
    void onSetup();

    /** The device was rotated and the view laid out again. */
    void onDeviceRotation();

    /** An item was selected or unselected. */
    void onItemSelected();

    /** A sync brought new content. */
    void onSyncComplete();

    /** The view entered or left full screen. */
    void onFullScreenStateChange(boolean inFullScreen);

    /** The view enters or leaves full screen as it goes to the next state. */
    void onFullScreenStateChange(ViewState nextState, boolean inFullScreen);

    /** Another photo is in focus, at the given index of the album. */
    void onFocussedPhotoIndexChanged(int focussedPhotoIndex, ViewState state);
}
