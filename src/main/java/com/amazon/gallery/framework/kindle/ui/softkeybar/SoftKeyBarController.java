/*
 * Keeps a soft key bar in step with the gallery's view state and turns key presses into gallery
 * actions. Keys are registered with addSoftKey. On each view state change the bar is cleared and
 * refilled with the registered keys whose shouldDisplayForView accepts the current ViewManager,
 * and then a bar update is posted to the handler. Whether the new state carries a single media
 * item is remembered. That decides what a pressed key does: act on the centered item, or switch
 * the view manager into a selection mode. The bar and its manager come from an injected factory,
 * so injection must run before either is used.
 */
package com.amazon.gallery.framework.kindle.ui.softkeybar;

import android.app.Activity;
import android.os.Handler;

import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.framework.gallery.actions.ActionRegistry;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.actions.GenericShareAction;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.metrics.EngagementMetrics;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyBar;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyBarManager;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyListener;
import com.amazon.gallery.framework.kindle.amazon.KindleFrameworkDependencyInjector;
import com.amazon.gallery.framework.kindle.amazon.SoftkeyBarManagerFactory;
import com.amazon.gallery.framework.network.http.rest.RestClient;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;

public final class SoftKeyBarController extends NoOpViewStateListener implements GallerySoftkeyListener {
    /**
     * Obtained from the injected factory in attachListener; onViewStateChange fills its bar and
     * posts its update call after each refill.
     */
    GallerySoftkeyBarManager softkeyBarManager;
    public GallerySoftkeyBar softkeyBar;

    private RestClient restClient;

    /**
     * Context in which the softkeybar is hosted.
     */
    private final Activity context;
    private final ViewManager viewManager;
    private final Handler handler;
    private final ActionRegistry actionRegistry;
    private final PhotosDemoManager photosDemoManager;
    /**
     * Optional; onSoftkeyClicked checks it for null before tracking an event.
     */
    public EngagementMetrics profiler;

    @Inject
    private SoftkeyBarManagerFactory factory;

    /**
     * Insertion-ordered, so keys reach the bar in the order they were added, and adding the same
     * instance twice has no effect.
     */
    private final Set<SoftKey> softkeyBarButtons = new LinkedHashSet<SoftKey>();

    /**
     * Set from the last view descriptor: true when that descriptor carries a media item.
     */
    private boolean singlePhotoView = false;

    public SoftKeyBarController(final Activity context,
                                final ViewManager viewManager,
                                final RestClient restClient,
                                final ActionRegistry actionRegistry,
                                final PhotosDemoManager photosDemoManager) {
        this.context = context;
        this.viewManager = viewManager;
        this.viewManager.addViewStateListener(this);
        // A Handler built with no arguments binds to the looper of the thread that constructs the
        // controller, so updates posted by onViewStateChange run on that thread.
        handler = new Handler();
        this.restClient = restClient;
        this.actionRegistry = actionRegistry;
        this.photosDemoManager = photosDemoManager;
        attachListener();
    }

    /**
     * Injection must come first, because factory stays null until
     * KindleFrameworkDependencyInjector fills it.
     */
    public void attachListener() {
        KindleFrameworkDependencyInjector.inject(this);
        softkeyBarManager = factory.getSoftkeyBarManager(context);
        softkeyBar = softkeyBarManager.getSoftkeyBar();
        softkeyBar.setSoftkeyListener(this);
    }

    public void addSoftKey(SoftKey softKey) {
        softkeyBarButtons.add(softKey);
    }

    @Override
    public void onViewStateChange(ViewDescriptor descriptor, boolean animate) {
        GallerySoftkeyBar softkeyBar = softkeyBarManager.getSoftkeyBar();
        singlePhotoView = descriptor.mediaItem != null;

        // Locks the bar so the posted update cannot run while the key list is half rebuilt.
        synchronized (softkeyBar) {
            // Clearing first means that a key rejected by shouldDisplayForView for the new view
            // disappears instead of staying from the previous view.
            softkeyBar.removeAll();
            for (SoftKey button : softkeyBarButtons) {
                if (button.shouldDisplayForView(viewManager)) {
                    // Stock keys are added by id alone; all other keys also pass their iconId.
                    if (button.isStockButton) {
                        this.softkeyBar.addSoftkey(button.id);
                    } else {
                        this.softkeyBar.addSoftkey(button.id, button.iconId);
                    }
                }
            }
        }

        // The update is deferred to the handler's thread and takes the same lock, so it sees a
        // fully rebuilt list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SoftKeyBarController.this.softkeyBar) {
                    softkeyBarManager.update();
                }
            }
        });
    }

    @Override
    public boolean onSoftkeyClicked(int softkey) {
        // Example: with id 1 in a single-item view, the centered item is shared; in any other view
        // the manager enters SHARE_SELECTION mode. Ids other than 1, 6 and 2 are ignored.
        switch (softkey) {
            case 1:
                if (singlePhotoView) {
                    shareCurrentImage();
                } else {
                    viewManager.setStateMode(ViewManager.StateMode.SHARE_SELECTION);
                }
                break;
            case 6:
                if (singlePhotoView) {
                    deleteCurrentImage(false);
                } else {
                    if (profiler != null) {
                        profiler.trackEvent(EngagementMetrics.MetricsEvent.MultiSelectClickedGridMosaicView);
                    }
                    viewManager.setStateMode(ViewManager.StateMode.OTHER_SELECTION);
                }
                break;
            case 2:
                if (singlePhotoView) {
                    deleteCurrentImage(true);
                }
                break;
        }
        // Returns false whichever key was pressed.
        return false;
    }

    /**
     * Does nothing when no item is at the center; in demo mode a warning is shown in place of the
     * share.
     */
    private void shareCurrentImage() {
        HitTestResult tappedItem = viewManager.getCenterItem();

        if (tappedItem != null) {
            if (photosDemoManager.isInDemoMode()) {
                photosDemoManager.showWarningForUnavailableAction(context);
            } else {
                actionRegistry.getAction(GenericShareAction.class).execute(tappedItem.layoutItem);
            }
        }
    }

    /**
     * When true, the delete action's source is set to SINGLE_VIEW_HAB before it executes; when
     * false, the source is left untouched here. Id 6 passes false and id 2 passes true.
     */
    private void deleteCurrentImage(boolean fromSingleViewHab) {
        HitTestResult tappedItem = viewManager.getCenterItem();

        if (tappedItem != null) {
            DeleteAction deleteAction = actionRegistry.getAction(DeleteAction.class);
            if (fromSingleViewHab) {
                deleteAction.setActionSource(MediaItemAction.ActionSource.SINGLE_VIEW_HAB);
            }
            deleteAction.execute(tappedItem.layoutItem);
        }
    }
}
