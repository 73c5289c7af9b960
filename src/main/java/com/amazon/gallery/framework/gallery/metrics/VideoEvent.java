/*
 * Names the video playback metrics. The MEDIA_ERROR constants carry the names of the MediaPlayer
 * error constants.
 */
package com.amazon.gallery.framework.gallery.metrics;

/**
 * Video playback events: starts and ends, the loading and buffering timers, and the player's
 * errors.
 */
public enum VideoEvent {
    StartVideo,
    EndVideo,
    StartPlayingVideo,
    PreloadVideo,
    RebufferVideo,
    MEDIA_ERROR_SERVER_DIED,
    MEDIA_ERROR_MALFORMED,
    MEDIA_ERROR_UNKNOWN,
    MEDIA_ERROR_UNSUPPORTED,
    MEDIA_ERROR_IO,
    MEDIA_ERROR_TIMED_OUT,
    UNEXPECTED_ERROR
}
