/*
 * Sets up the cloud-backed configuration that Carousel and RetailDemo extend. The constructor
 * stores the state manager, intent, application context and title in fields inherited from
 * StandardConfiguration. It then registers one controller per view mode and fills the soft-key
 * map. init later starts the state manager on the cloud source. The remaining overrides are fixed
 * answers the display code queries.
 */
package com.amazon.photos.display.configuration;

import android.app.Activity;

import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.controller.AbstractController;
import com.amazon.photos.display.controller.PanningController;
import com.amazon.photos.display.controller.SingleViewController;
import com.amazon.photos.display.controller.ZoomViewController;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Default configuration for the Client:
 *      Data: Cloud
 *      Controllers: PanningController, ZoomViewController, SingleViewController
 */
public class Default extends StandardConfiguration {

    public Default(final Activity activity, final StateManager stateManager, final ContextMenu contextMenu) {
        super();
        this.stateManager = stateManager;

        // intent and context are kept for subclasses. Carousel reads its album extras from this
        // intent in its own init.
        intent = activity.getIntent();
        context = activity.getApplicationContext();
        title = activity.getResources().getString(R.string.adrive_photosclient_fire_breadcrumb_app_name);

        final Map<ViewMode, AbstractController> controllers = new HashMap<ViewMode, AbstractController>();
        // initStateManager receives the map before the four controllers are put into it below.
        stateManager.initStateManager(controllers);

        // Controllers
        controllers.put(ViewMode.ALBUM_COVER_VIEW, new PanningController(stateManager, contextMenu));
        // The two album modes each get their own PanningController instance rather than sharing
        // one.
        controllers.put(ViewMode.ALBUM_VIEW, new PanningController(stateManager, contextMenu));
        controllers.put(ViewMode.SINGLE_VIEW, new SingleViewController(stateManager, contextMenu));
        // ZoomViewController takes only the state manager, unlike the other controllers, which
        // also receive the context menu.
        controllers.put(ViewMode.ZOOM_VIEW, new ZoomViewController(stateManager));

        // Each key maps to either -1 or, for key 1, a platform drawable resource. RetailDemo
        // clears this map and rebuilds it, so entries added here do not reach that subclass.
        softKeyButtons.put(1000, -1);
        softKeyButtons.put(1008, -1);
        softKeyButtons.put(1016, -1);
        softKeyButtons.put(1, android.R.drawable.ic_dialog_email);
        softKeyButtons.put(1080, -1);
    }

    @Override
    public void init() {
        // CLOUD is the starting source here. Carousel and RetailDemo override init to start from
        // another source.
        stateManager.setInitialState(DataSource.CLOUD, true);
    }

    @Override
    public boolean hasCustomActivityIndicatorTextColor() {
        return false;
    }

    @Override
    public int getCustomActivityIndicatorTextColor() {
        return 0; // Dummy value; no custom color is used
    }

    @Override
    public void exitOnTwoFingerTap() {

    }

    @Override
    public boolean checkAppNameWidth() {
        return false;
    }


    @Override
    public boolean hasImageResizer() {
        return true;
    }

    @Override
    public boolean overridesAllLoaded() {
        return false;
    }
}
