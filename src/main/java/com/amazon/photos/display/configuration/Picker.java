/*
 * Sets up picking a photo from albums for another app. The constructor works out the wanted MIME
 * type and output size from the calling intent. It wires album covers to panning and album
 * contents to a SelectController that reports picks through the activity. Both init and resetState
 * set an initial state and then switch the state manager into PICKER mode; init uses the
 * caller-chosen source, resetState keeps the current one.
 */
package com.amazon.photos.display.configuration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.Selectable;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.controller.AbstractController;
import com.amazon.photos.display.controller.PanningController;
import com.amazon.photos.display.controller.SelectController;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Picker-mode configuration for the Client.
 */

public class Picker extends StandardConfiguration {

    @NonNull
    DataSource ds;

    public Picker(final Activity activity, final StateManager stateManager, final ContextMenu contextMenu, final DataSource ds) {
        super();
        this.stateManager = stateManager;
        this.ds = ds;

        title = activity.getResources().getString(R.string.adrive_photosclient_fire_breadcrumb_app_name);
        final Map<ViewMode, AbstractController> controllers = new HashMap<ViewMode, AbstractController>();
        stateManager.initStateManager(controllers);
        final Intent i = activity.getIntent();

        // An explicit type with action PICK becomes the image-directory type, and any other
        // explicit type is kept. With no type, the data URI's type is asked of the content
        // resolver.
        String type = i.getType();
        if (type != null) {
            final String action = i.getAction();
            if (action.equals("android.intent.action.PICK")) {
                type = "vnd.android.cursor.dir/image";
            }
        } else {
            final Uri uri = i.getData();
            type = activity.getContentResolver().getType(uri);
        }

        // Both sizes are -1 when the extras are absent and are passed unchanged to
        // SelectController.
        final int requestedWidth = i.getIntExtra("outputX", -1);
        final int requestedHeight = i.getIntExtra("outputY", -1);

        // Controllers
        controllers.put(ViewMode.ALBUM_COVER_VIEW, new PanningController(stateManager, contextMenu));
        // The activity must implement Selectable, or this cast throws ClassCastException.
        controllers.put(ViewMode.ALBUM_VIEW, new SelectController(stateManager, requestedWidth, requestedHeight, type, (Selectable) activity));

        // These are Default's first three keys; keys 1 and 1080 are left out.
        softKeyButtons.put(1000, -1);
        softKeyButtons.put(1008, -1);
        softKeyButtons.put(1016, -1);
    }

    @Override
    public boolean hasContextMenu() {
        return false;
    }


    @Override
    public void init() {
        stateManager.setInitialState(ds, true);
        // The mode switch comes after setInitialState, matching resetState's order.
        stateManager.switchStateMode(ViewState.StateMode.PICKER);
    }

    @Override
    public void resetState(boolean blocking) {
        // The state manager's current source is reused instead of ds, and the caller's blocking
        // flag is passed through.
        stateManager.setInitialState(stateManager.getDataSource(), blocking);
        stateManager.switchStateMode(ViewState.StateMode.PICKER);
    }

    @Override
    public Map<Integer, Integer> getSoftKeyButtons() {
        return softKeyButtons;
    }


    @Override
    public String getBreadcrumbTitle() {
        return title;

    }

    @Override
    public boolean showBreadcrumbIndex(final ViewMode viewMode) {
        // The breadcrumb index shows only in single and zoom views, not in the album views this
        // mode navigates.
        return (viewMode == ViewMode.SINGLE_VIEW || viewMode == ViewMode.ZOOM_VIEW);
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
