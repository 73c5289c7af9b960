/*
 * Steps the view back one state when the state manager allows it, passing the blocking choice to
 * the navigation manager, then runs the completion callback and reports the state now current.
 */
package com.amazon.photos.display.state.viewstatechangerequest;

import com.amazon.photos.display.state.NavigationManager;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;

/**
 * Goes back to the previous state of the stack.
 */
public class NavigateBackwardStateChangeRequest extends StateChangeRequest {

    private final StateManager stateManager;
    private final NavigationManager navigationManager;
    private final boolean blocking;

    /**
     * @param blocking whether to wait until the previous state's content is laid out
     */
    public NavigateBackwardStateChangeRequest(final StateManager stateManager, final NavigationManager navigationManager,
            final boolean blocking) {
        this.stateManager = stateManager;
        this.navigationManager = navigationManager;
        this.blocking = blocking;
    }

    @Override
    public ViewState execute() {
        // When there is no earlier state nothing moves, yet the callback still runs and the
        // unchanged current state is returned.
        if (stateManager.canNavigateBack()) {
            navigationManager.navigateBackward(blocking);
        }
        if (onComplete != null) {
            onComplete.run();
        }
        return stateManager.getCurrentState();
    }
}
