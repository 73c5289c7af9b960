/*
 * Mutable holder with public fields and no checks or synchronization of its own.
 */
package com.amazon.photos.services;

/**
 * Where a video shown on the remote device stands: position and length, and whether it plays.
 */
public class VideoState {
    public int seekPosition;
    public int duration;
    public boolean isPlaying;
}
