/*
 * Forwards backward navigation to the StateManager it is built with; blocking decides whether the
 * previous state is laid out on the caller's thread or on the StateManager's loader thread.
 */
package com.amazon.photos.display.state;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Moves the photo view between states: back to the previous one, waiting for its content or not.
 */
public class NavigationManager {

    @NonNull
    private final StateManager stateManager;

    public NavigationManager(@NonNull final StateManager stateManager) {
        this.stateManager = stateManager;
    }

    /**
     * Shows the previous state of the stack.
     *
     * @param blocking whether to wait until its content is laid out
     */
    public void navigateBackward(final boolean blocking) {
        stateManager.navigateBackward(blocking);
    }
}
