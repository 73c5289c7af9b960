/*
 * Handles taps on navigation pane entries. The Page stored as an entry's data picks the action:
 * either the view manager navigates to a descriptor built for that page, or one of the injected
 * Runnables runs for add-photos, settings, help or debug. After a handled page, the page's metric
 * is tracked and the pane is closed. Entries without a Page only raise a debug assertion.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import amazon.widget.NavigationPane;
import amazon.widget.NavigationPaneMenuItem;

import android.view.View;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.activity.Page;
import com.amazon.gallery.framework.kindle.metrics.UIClickMetrics;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;

public class ThorGLViewNavPaneMenuClickListener implements NavigationPane.OnNavigationMenuItemClickListener {
    private static final String TAG;
    private final ViewManager viewManager;
    private final Runnable openAddPhotos;
    private final Runnable openSettingsPage;
    private final Runnable openHelpPage;
    private final Runnable openDebugPage;
    private final ThorNavigationPane navPane;
    private final UIClickMetrics profiler;

    static {
        TAG = ThorGLViewNavPaneMenuClickListener.class.getName();
    }

    public ThorGLViewNavPaneMenuClickListener(ThorNavigationPane navPane, ViewManager viewManager, Runnable openAddPhotos, Runnable openSettingsPage, Runnable openHelpPage, Runnable openDebugPage, UIClickMetrics profiler) {
        this.viewManager = viewManager;
        this.navPane = navPane;
        this.openAddPhotos = openAddPhotos;
        this.openSettingsPage = openSettingsPage;
        this.openHelpPage = openHelpPage;
        this.openDebugPage = openDebugPage;
        this.profiler = profiler;
    }

    @Override
    public boolean onNavigationMenuItemClick(final NavigationPaneMenuItem item, final View view) {
        // Entries whose data is not a Page, such as group headers, skip straight to the assertion
        // in the else branch.
        if (item.getData() instanceof Page) {
            Page data = (Page) item.getData();
            // One descriptor is filled in by whichever of the VIDEO, CAMERA_ROLL or SOURCES cases
            // applies.
            final ViewDescriptor descriptor = new ViewDescriptor();
            switch (data.getType()) {
            case ALL:
                // The all-items view uses a fresh, unconfigured descriptor.
                viewManager.navigateTo(new ViewDescriptor());
                break;
            case VIDEO:
                descriptor.setMediaType(MediaType.VIDEO);
                viewManager.navigateTo(descriptor);
                break;
            case CAMERA_ROLL:
                descriptor.setMediaProperty(CommonMediaProperty.CAMERA);
                viewManager.navigateTo(descriptor);
                break;
            case SOURCES:
                // The cast relies on SOURCES pages being Page.Source instances.
                descriptor.setTag(((Page.Source) data).getTag());
                viewManager.navigateTo(descriptor);
                break;
            case COLLECTION:
                // Collections navigate by tag type rather than by a descriptor.
                viewManager.navigateTo(((Page.Collection) data).getTagType());
                break;
            case ADD_PHOTO:
                openAddPhotos.run();
                break;
            case SETTINGS:
                openSettingsPage.run();
                break;
            case HELP:
                openHelpPage.run();
                break;
            case DEBUG:
                openDebugPage.run();
                break;
            // Unhandled page types return early, so no metric is tracked and the pane stays open.
            default:
                DebugAssert.assertMsg(data.getType() + " page can't be opened");
                return true;
            }
            // Reached only after a handled case, and it tracks the page's own metric.
            profiler.trackEvent(data.getMetric());
            navPane.close();
        } else {
            DebugAssert.assertMsg(item.getTitle() + " doesn't have any handler");
        }

        // The click is always reported as consumed, whether or not a handler ran.
        return true;
    }
}
