/*
 * Demo variant of Default that starts on the local source. Its trimmed soft-key set leaves out
 * keys 1008 and 1, and it turns off the cloud/device toggle and splash screen.
 */
package com.amazon.photos.display.configuration;

import android.app.Activity;

import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;

/**
 * Demo-mode configuration for the Client.
 */

public class RetailDemo extends Default {

    public RetailDemo(final Activity activity, final StateManager sm, final ContextMenu contextMenu) {
        super(activity, sm, contextMenu);
        // Default's constructor has already added five entries. Clearing first leaves exactly keys
        // 1000, 1016 and 1080.
        softKeyButtons.clear();
        softKeyButtons.put(1000, -1);
        softKeyButtons.put(1016, -1);
        softKeyButtons.put(1080, -1);
    }

    @Override
    public void init() {
        // LOCAL replaces Default's CLOUD starting source.
        stateManager.setInitialState(DataSource.LOCAL, true);
    }

    @Override
    public String getBreadcrumbTitle() {
        return title;
    }

    @Override
    public boolean hasCloudDeviceToggle() {
        return false;
    }

    @Override
    public boolean hasSplashScreen() {
        return false;
    }

}
