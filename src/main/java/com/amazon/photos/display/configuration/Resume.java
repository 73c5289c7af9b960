/*
 * Reinitializes the photo view on return, keeping an existing state stack when there is one.
 */
package com.amazon.photos.display.configuration;

import android.app.Activity;

import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;

/**
 * Coming back to the photo view: the default configuration, showing again the state that was
 * left, or the albums of the current data source when there is none.
 */
public class Resume extends Default {

    public Resume(final Activity activity, final StateManager stateManager, final ContextMenu contextMenu) {
        super(activity, stateManager, contextMenu);
    }

    @Override
    public void init() {
        // A non-empty stack means an earlier state survived, so only the current album is
        // refreshed. An empty stack starts over, blocking, from the albums of whichever source is
        // current.
        if (stateManager.getStateStackSize() > 0) {
            stateManager.refreshCurrentAlbum();
        } else {
            stateManager.setInitialState(stateManager.getDataSource(), true);
        }
    }
}
