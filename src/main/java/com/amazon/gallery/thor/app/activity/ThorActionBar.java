/*
 * Drives the launcher's header from the view manager. A listener registered by setViewManager
 * refreshes the title, Up button, background and action items on the UI thread each time a view
 * becomes ready. It also hides the bar in full screen. updateHeaderOptions stores the view and
 * item that clicked actions act on, and setup wires the click listener, so setup should come after
 * setViewManager for its closing refresh to take effect. A global bus subscriber toggles the
 * second-screen item, and onDestroy releases both the bus subscription and the view listener.
 */
package com.amazon.gallery.thor.app.activity;

import amazon.widget.HeaderActionBar;

import android.graphics.Color;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.WhisperplayConnectionEvent;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.actions.ViewDescriptorAction;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewStateListener;
import com.amazon.gallery.framework.kindle.activity.OnSortingChangedListener;
import com.amazon.gallery.framework.kindle.ui.NavigationBar;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.thor.app.actions.LaunchCameraAction;
import com.amazon.gallery.thor.app.actions.StartSlideshowAction;
import com.amazon.gallery.thor.app.actions.ThorActionFactory;
import com.amazon.gallery.thor.app.ui.navigation.ThorNavigationPane;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.photos.R;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

/**
 * The launcher's header: the title of the collection shown, an Up button in a single item or a
 * collection, the header menu's actions and, where the launcher sorts, a sort action whose menu
 * tells the sort listener the order chosen. It goes in full screen and follows the view. The
 * slideshow and camera items show while their actions can run on the view shown; the second-screen
 * item shows while a receiving device is available.
 */
public class ThorActionBar extends NavigationBar {
    protected final HeaderActionBar headerActionBar;
    private OnSortingChangedListener sortingChangedListener;
    /**
     * Menu resource inflated into the sort popup; -1 means setup was given no sort menu and no
     * sort item was added.
     */
    private int sortMenu = -1;
    private ThorNavigationPane navPane;
    private boolean transparent;
    /**
     * Non-null only after the navigation-pane constructor, which makes it a delete action;
     * otherwise delete clicks do nothing.
     */
    private MediaItemAction action;
    private MediaItem mediaItem;
    private ViewDescriptor viewDescriptor;
    /**
     * Keyed by header menu item id, so one click lookup and one visibility loop cover both the
     * slideshow and camera items.
     */
    private final SparseArray<ViewDescriptorAction> viewDescriptorActions = new SparseArray<ViewDescriptorAction>();

    private final Object whisperplaySubscriber = new Object() {
        @Subscribe
        public void onWhisperplayConnectionEvent(final WhisperplayConnectionEvent event) {
            // Bus events may arrive off the main thread, so the menu change is posted to the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setItemVisible(R.id.whisperplay_button, event.deviceAvailable);
                }
            });
        }
    };

    /**
     * Told of a click on the Up button, in place of going back.
     */
    public interface OnNavigationClickListener {
        void onNavigationClick();
    }

    protected final ViewStateListener viewStateListener = new NoOpViewStateListener() {
        @Override
        public void onViewStateChange(final ViewDescriptor viewDescriptor, final boolean ready) {
            // Views that are not yet ready are ignored; the header only catches up once the view
            // manager reports ready.
            if (ready) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showView(viewDescriptor);
                    }
                });
            }
        }

        @Override
        public void onFocusedGained(ViewDescriptor focusedViewDescriptor) {
            // Every refresh in viewStateChanged goes through here, so showing any view makes the
            // bar visible again.
            showBar(true);
        }

        @Override
        public void onEnterFullScreen(LayoutType layoutType) {
            showBar(false);
        }

        @Override
        public void onExitFullScreen() {
            showBar(true);
        }
    };

    public ThorActionBar(BeanAwareActivity activity) {
        super(activity);
        // The double cast goes through Object, so the compiler accepts the View-to-HeaderActionBar
        // conversion and the check happens only at run time.
        headerActionBar = (HeaderActionBar) (Object) activity.findViewById(R.id.header_action_bar);
        viewDescriptorActions.put(R.id.slideshow_button, new StartSlideshowAction(activity));
        // The camera action gets the launcher's camera from the shared launch parameters.
        viewDescriptorActions.put(R.id.camera_button, new LaunchCameraAction(activity, ThorGalleryActivityParams.LAUNCHER_PARAMS.launchCamera));
        // Registered for the lifetime of the bar; onDestroy must run to unregister it.
        GlobalMessagingBus.register(whisperplaySubscriber);
    }

    /**
     * The header over one item, which its delete button deletes; a transparent one lets the item
     * show through.
     */
    public ThorActionBar(ThorNavigationPane navPane, BeanAwareActivity activity, boolean transparent) {
        this(activity);
        this.navPane = navPane;
        this.transparent = transparent;
        action = ThorActionFactory.createAction(activity, DeleteAction.class);
    }

    @Override
    public void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
        // From here on, ready views refresh the header through viewStateListener; onDestroy
        // removes it again.
        viewManager.addViewStateListener(viewStateListener);
    }

    /**
     * Fills the header with the header menu's actions and, for a sort menu other than -1, the
     * sort action.
     */
    public final void setup(int headerMenu, int sortMenu, int titleResource, OnSortingChangedListener sortingChangedListener) {
        setup(headerMenu, sortMenu, titleResource, sortingChangedListener, null);
    }

    public final void setup(int headerMenu, int sortMenu, int titleResource, OnSortingChangedListener sortingChangedListener,
            final OnNavigationClickListener navigationClickListener) {
        this.sortMenu = sortMenu;
        this.sortingChangedListener = sortingChangedListener;
        final Menu menu = headerActionBar.getActionsMenu();
        activity.getMenuInflater().inflate(headerMenu, menu);
        // The sort item gets the id menu_sort, which the click handler, the popup anchor lookup
        // and updateRefineSubtitleState all look for.
        if (sortMenu != -1) {
            menu.add(Menu.NONE, R.id.menu_sort, Menu.NONE, R.string.adrive_gallery_common_sort);
        }
        // A titleResource of 0 leaves the current title until a view refresh sets one.
        if (titleResource != 0) {
            updateTitle(activity.getString(titleResource));
        }
        headerActionBar.setOnHeaderActionBarClickListener(new HeaderActionBar.OnHeaderActionBarClickListener() {
            @Override
            public void onNavigationClick(HeaderActionBar.NavigationSetting navigationSetting) {
                // With no listener passed, for example through the four-argument setup, Up behaves
                // like the back button.
                if (navigationClickListener != null) {
                    navigationClickListener.onNavigationClick();
                } else {
                    activity.onBackPressed();
                }
            }

            @Override
            public void onActionClick(MenuItem menuItem) {
                // Checks run in order: sort, then delete, then second screen, then the table of
                // view actions. An id matching none of them is ignored.
                if (menuItem.getItemId() == R.id.menu_sort) {
                    showSortMenu();
                } else if (menuItem.getItemId() == R.id.delete_button && action != null && mediaItem != null) {
                    action.execute(Collections.singletonList(mediaItem));
                } else if (menuItem.getItemId() == R.id.whisperplay_button) {
                    ((BeanAwareActivity) activity).getApplicationBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER).whisperButtonClick();
                } else if (viewDescriptorActions.get(menuItem.getItemId()) != null) {
                    // Acts on the view and item last stored by updateHeaderOptions; the item may
                    // be null in a collection.
                    viewDescriptorActions.get(menuItem.getItemId()).executeViewDescriptor(viewDescriptor, mediaItem);
                }
            }
        });
        // A view restored with the screen is shown before the header listens to the view manager.
        viewStateRefresh();
    }

    private void showSortMenu() {
        // The sort item may have no view of its own, for example when it sits in an overflow, so
        // the popup then anchors to the whole header.
        final View anchor = headerActionBar.findViewById(R.id.menu_sort);
        final PopupMenu popupMenu = new PopupMenu(activity, anchor != null ? anchor : headerActionBar);
        // Relies on setup having stored a sort menu; the sort item only exists when sortMenu is
        // not -1.
        popupMenu.inflate(sortMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (sortingChangedListener != null) {
                    sortingChangedListener.onSortingChanged(item.getItemId());
                }
                // Returning true marks the click as consumed even when there is no sorting
                // listener.
                return true;
            }
        });
        popupMenu.show();
    }

    public final MediaItemAction getAction() {
        return action;
    }

    /**
     * Sets the view and item the header's actions work on, and shows the items of the actions that
     * can run on them.
     */
    public final void updateHeaderOptions(ViewDescriptor viewDescriptor, MediaItem mediaItem) {
        this.viewDescriptor = viewDescriptor;
        this.mediaItem = mediaItem;
        // Each item's visibility is recomputed from its action's canExecute, for example the
        // slideshow item hides when StartSlideshowAction reports that it can't run on this view.
        for (int i = 0; i < viewDescriptorActions.size(); i++) {
            setItemVisible(viewDescriptorActions.keyAt(i), viewDescriptorActions.valueAt(i).canExecute(viewDescriptor, mediaItem));
        }
    }

    /**
     * The item a single view shows, or null in a collection.
     */
    private MediaItem shownItem(ViewDescriptor viewDescriptor) {
        final MediaItemCollection collection = viewManager.getMediaItemCollection();
        // A view with no item of its own is a collection, and there is nothing to return without a
        // loaded collection.
        if (viewDescriptor.mediaItem == null || collection == null) {
            return null;
        }
        final List<MediaItem> items = collection.getMediaItems();
        final int index = viewDescriptor.focusedMediaItemIndex;
        // The index is bounds-checked against the collection as loaded, for example index 5 with 3
        // items gives null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    private void setItemVisible(int itemId, boolean visible) {
        // findItem returns null for ids the inflated header menu doesn't contain, so absent items
        // are skipped silently.
        final MenuItem item = headerActionBar.getActionsMenu().findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public final void hide() {
        showBar(false);
    }

    public final void show() {
        showBar(true);
    }

    public final void setNavPane(ThorNavigationPane navPane) {
        this.navPane = navPane;
    }

    /**
     * Brings the header up to date with the view shown.
     */
    public final void viewStateRefresh() {
        // Does nothing before setViewManager or before the manager has a view.
        if (viewManager != null && viewManager.getViewDescriptor() != null) {
            showView(viewManager.getViewDescriptor());
        }
    }

    private void showView(ViewDescriptor viewDescriptor) {
        // The item and view are stored before viewStateChanged, so a click handled right after
        // sees the new view.
        updateHeaderOptions(viewDescriptor, shownItem(viewDescriptor));
        viewStateChanged(viewDescriptor);
    }

    public void viewStateChanged(ViewDescriptor viewDescriptor) {
        updateTitle(getTitle(viewDescriptor));
        viewStateListener.onFocusedGained(viewDescriptor);
        updateRefineSubtitleState(viewDescriptor);
        resetBackground();
        // Up appears over a single item or inside a tag collection; other collections are top
        // level and show no navigation button.
        headerActionBar.setNavigationSetting(viewDescriptor.mediaItem != null
                || viewDescriptor.collectionType == ViewDescriptor.CollectionType.TAG
                ? HeaderActionBar.NavigationSetting.UP : HeaderActionBar.NavigationSetting.NONE);
    }

    private String getTitle(ViewDescriptor viewDescriptor) {
        // Tags show their own label; media-type views choose between videos and all photos;
        // property views choose between the camera folder and device photos; any other type falls
        // back to all photos.
        switch (viewDescriptor.collectionType) {
            case TAG:
                return viewDescriptor.getTag().getLabel();
            case MEDIA_TYPE:
                return activity.getString(viewDescriptor.mediaType == MediaType.VIDEO
                        ? R.string.adrive_gallery_common_breadcrumb_videos : R.string.adrive_gallery_common_breadcrumb_all_photos);
            case MEDIA_PROPERTY:
                return activity.getString(viewDescriptor.mediaProperty == CommonMediaProperty.CAMERA
                        ? R.string.adrive_gallery_common_dir_camera : R.string.adrive_gallery_common_breadcrumb_device_photos);
            default:
                return activity.getString(R.string.adrive_gallery_common_breadcrumb_all_photos);
        }
    }

    protected final void updateTitle(String title) {
        headerActionBar.setTitle(title);
    }

    /**
     * A collection can be sorted; a single item can't.
     */
    protected final void updateRefineSubtitleState(ViewDescriptor viewDescriptor) {
        // Shown only when the view has no single item; a no-op if setup added no sort item.
        setItemVisible(R.id.menu_sort, viewDescriptor.mediaItem == null);
    }

    protected final void resetBackground() {
        headerActionBar.setBackgroundColor(isTransparent() ? Color.TRANSPARENT
                : activity.getResources().getColor(R.color.grey_translucent));
    }

    /**
     * Over a single item the header lets the item show through.
     */
    protected boolean isTransparent() {
        // && binds tighter than ||, so the constructor's transparent flag alone is enough;
        // otherwise the header is transparent only while the current view shows a single item.
        return transparent || viewManager != null && viewManager.getViewDescriptor() != null && viewManager.getViewDescriptor().mediaItem != null;
    }

    private void showBar(final boolean show) {
        // Full-screen and focus callbacks may come off the main thread, so the visibility change
        // is always posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerActionBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public final void onDestroy() {
        // Both undo registrations made by the constructor and setViewManager; the view manager
        // check covers a bar that never got one.
        GlobalMessagingBus.unregister(whisperplaySubscriber);
        if (viewManager != null) {
            viewManager.removeViewStateListener(viewStateListener);
        }
    }
}
