/*
 * Starts on a data source fixed at construction and otherwise keeps the inherited Default
 * behaviour.
 */
package com.amazon.photos.display.configuration;

import android.app.Activity;

import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;

/**
 * The normal start: the default configuration, starting on the data source last shown.
 */
public class Main extends Default {

    private final DataSource dataSource;

    public Main(final Activity activity, final StateManager stateManager, final ContextMenu contextMenu,
            final DataSource dataSource) {
        super(activity, stateManager, contextMenu);
        this.dataSource = dataSource;
    }

    @Override
    public void init() {
        // Passes blocking as true, the same flag that resetState(true) hands to setInitialState.
        stateManager.setInitialState(dataSource, true);
    }
}
