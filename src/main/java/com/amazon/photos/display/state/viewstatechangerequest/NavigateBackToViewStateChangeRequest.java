package com.amazon.photos.display.state.viewstatechangerequest;

import com.amazon.photos.Log;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.state.NavigationManager;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.utils.ObjectUtils;

/**
 * This class searches for a view mode in the state stack and navigates back to it. For example to navigate
 * back to the album view:
 *
 *    new NavigateBackToViewStateChangeRequest(stateManager, navigationManager, ViewMode.ALBUM_VIEW).execute();
 *
 * If the view mode is not in the stack, or the current state already has that view mode outside of
 * selection mode, nothing is done. Otherwise the states are popped one by one until the previous state
 * has the view mode, then it navigates backward using NavigateBackwardStateChangeRequest.
 */
public class NavigateBackToViewStateChangeRequest extends StateChangeRequest {

    final StateManager stateManager;
    final NavigationManager navigationManager;
    final ViewMode navigateToMode;

    /**
     * @param navigateToMode the view mode to navigate back to
     */
    public NavigateBackToViewStateChangeRequest(StateManager stateManager, NavigationManager navigationManager, ViewMode navigateToMode) {
        this.stateManager = stateManager;
        this.navigationManager = navigationManager;
        this.navigateToMode = navigateToMode;
    }

    /**
     * @param newState the new view state
     * @return true if the state has the view mode that we are looking for and is not in selection mode
     */
    private boolean isViewMode(ViewState newState) {
        return (newState.getViewMode() == navigateToMode && !newState.isInSelectionMode());
    }

    @Override
    public ViewState execute() {
        Log.d("StateChangeRequest", "Navigating album view executing");
        int size = stateManager.getStateStackSize();
        ViewState newState = stateManager.getCurrentState();
        // Nothing is popped when no stacked state has the target mode, or when the current state
        // already matches.
        if (!stateManager.stackContains(navigateToMode) || isViewMode(newState)) {
            return newState;
        }
        // Bounded by the stack size read before any pop. Each state returned by getPreviousState
        // that does not match is popped, and the loop stops on the first match.
        for (int i = 0;  i < size; i++) {
            newState = stateManager.getPreviousState();
            if (isViewMode(newState)) {
                break;
            }
            else {
                stateManager.popState();
            }
        }
        newState = new NavigateBackwardStateChangeRequest(stateManager, navigationManager, false).execute();

        return newState;
    }

    /**
     * Depends only on the class. This keeps it consistent with equals, which compares onComplete
     * and not navigateToMode. Two requests for different modes with the same onComplete are equal.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NavigateBackToViewStateChangeRequest other = (NavigateBackToViewStateChangeRequest) obj;
        if (!ObjectUtils.equalsNullCheck(this.onComplete, other.onComplete)) {
            return false;
        }
        return true;
    }
}
