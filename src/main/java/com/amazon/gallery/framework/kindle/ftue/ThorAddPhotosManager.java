/*
 * Extends AddPhotosManager so that the Thor navigation pane's side bar follows the add-photos
 * screens. After every page opens or closes, and when the pane is first attached, the side bar is
 * enabled only if neither the welcome screen nor an FTUE screen is showing. Until
 * setNavigationPane is called, openPage and closePage do only the base work.
 */
package com.amazon.gallery.framework.kindle.ftue;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.gallery.actions.FacebookHelper;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.kindle.ParentalControl;
import com.amazon.gallery.framework.kindle.activity.GalleryActivity;
import com.amazon.gallery.framework.kindle.auth.AuthenticationManager;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.thor.app.ui.navigation.ThorNavigationPane;

public final class ThorAddPhotosManager extends AddPhotosManager {

    /**
     * Null until setNavigationPane is called; openPage and closePage check for null before each
     * update.
     */
    ThorNavigationPane navigationPane;

    public ThorAddPhotosManager(AuthenticationManager authenticationManager,
                                RestClient restClient,
                                NetworkConnectivity networkConnectivity,
                                DialogManager dialogManager,
                                FacebookHelper facebookHelper,
                                ParentalControl parentalControl,
                                Profiler profiler) {
        super(authenticationManager, restClient, networkConnectivity,
                dialogManager, facebookHelper, parentalControl, profiler);
    }

    @Override
    public synchronized void openPage(final GalleryActivity.Screen screen, final Mode mode) {
        // The base call runs first, so the side bar state is computed from the screen flags after
        // the change.
        super.openPage(screen, mode);
        if (navigationPane != null) {
            // The side bar is enabled only when both flags are false; either screen showing
            // disables it.
            navigationPane.setSideBarEnabled(!isWelcomeScreenShown() && !isFTUEScreenShowing());
        }
    }

    @Override
    protected synchronized void closePage(final GalleryActivity.Screen screen, final boolean isFinishingActivity) {
        super.closePage(screen, isFinishingActivity);
        if (navigationPane != null) {
            navigationPane.setSideBarEnabled(!isWelcomeScreenShown() && !isFTUEScreenShowing());
        }
    }

    public void setNavigationPane(ThorNavigationPane navigationPane) {
        this.navigationPane = navigationPane;
        // Applies the current state at once, so a pane attached partway through the flow matches
        // the screens already open.
        navigationPane.setSideBarEnabled(!isWelcomeScreenShown() && !isFTUEScreenShowing());
    }
}
