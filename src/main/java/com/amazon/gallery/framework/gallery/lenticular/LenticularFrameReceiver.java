package com.amazon.gallery.framework.gallery.lenticular;

/**
 * Receives frame index updates from a lenticular controller.
 */
public interface LenticularFrameReceiver {

    /**
     * Called when a controller requests an update.
     */
    void onFrameUpdate(int newFrameIndex);

}
