package com.amazon.photos.services;

/**
 * Callbacks the playback screen uses to hand user actions to their handlers.
 */
public interface WhisperPlayUIHandler {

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
