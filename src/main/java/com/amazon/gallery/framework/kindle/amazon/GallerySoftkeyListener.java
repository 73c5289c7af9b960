package com.amazon.gallery.framework.kindle.amazon;

/**
 * Defines a softkey listener interface for Gallery
 */
public interface GallerySoftkeyListener {
    /**
     * Soft key of origin that triggered the callback.
     *
     * @param softkeyCode the code of the softkey
     * @return true if event has been consumed, false otherwise
     *            <p/>
     *            Note: return true will mean that the event does not trickle any further,
     *            Return false will allow other listeners to handle this key event.
     */
    boolean onSoftkeyClicked(int softkeyCode);
}
