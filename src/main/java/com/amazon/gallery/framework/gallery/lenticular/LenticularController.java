package com.amazon.gallery.framework.gallery.lenticular;

/**
 * Defines the base contract for gallery-side lenticular controllers.
 */
public abstract class LenticularController {

    /**
     * Set once by the constructor and may be null; RotationLenticularController checks it before
     * each update.
     */
    LenticularFrameReceiver receiver;

    /**
     * Takes action when the app has resumed. This might be attaching listeners, starting playback, etc.
     */
    protected abstract void onResume();

    /**
     * Takes action when the app has paused. This might be detaching listeners, pausing playback, etc.
     */
    protected abstract void onPause();

    /**
     * Constructs a new lenticular controller that reports frame updates to the given receiver.
     */
    public LenticularController(LenticularFrameReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Number of frames in the current lenticular item
     */
    private int frameCount = 0;

    /**
     * Both accessors lock this controller, so a count set on one thread is visible when read on
     * another.
     */
    protected final synchronized int getFrameCount() {
        return frameCount;
    }

    public final synchronized void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

}
