/*
 * Declares what a connected-device viewing screen must support: session teardown and connection
 * events, shuffle, repeat and slideshow state, the active photo, a loading indicator, and video
 * playback position and state. It also declares the small listener interfaces through which the
 * screen reports user actions back. Callers register these through the set...Listener methods and
 * push state in through the set and update methods.
 */
package com.amazon.photos.services;

public interface WhisperPlayUIHandler {

    void onDestroy();

    void disconnectSession(boolean showConfirmation);

    void onDeviceConnected();

    void setShuffle(boolean shuffle);

    void setSlideshowOrdering(OrderedCollection orderedCollection);

    void onRotate();

    void refreshDisplay();

    void setActivePhoto(AddPhoto photo);

    void showLoadingIndicator();

    void hideLoadingIndicator();

    void setOnClickVideoPlayPauseListener(PlayPauseVideoListener playPauseVideoListener);

    void setOnSeekVideoStoppedListener(SeekStoppedListener seekStoppedListener);

    void setMoveToPreviousClickListener(ClientCommandInterface clientCommand);

    void setMoveToNextClickListener(ClientCommandInterface clientCommand);

    VideoState getVideoState();

    void setOnShuffleClickedListener(ToggleListener toggleListener);

    void setOnSlideshowClickedListener(ToggleListener toggleListener);

    void setRepeat(boolean repeat);

    void setSlideshow(boolean isSlideshowActive, boolean triggerListener);

    void setOnRepeatClickedListener(ToggleListener toggleListener);

    void updateVideoState(int seekPosition, int duration, boolean isPlaying);

    void updateVideoState(boolean isPlaying);

    void updateSeekPosition(int position);

    /**
     * Plain click callback, taken by both the move-to-previous and move-to-next setters.
     */
    public interface ClientCommandInterface {
        public void onClick();
    }

    public interface SeekStoppedListener{
        public void onSeekStopped(int position);
    }

    public interface ToggleListener {
        public void toggled(boolean isChecked);
    }

    public interface PlayPauseVideoListener {
        void play();
        void pause();
    }

}
