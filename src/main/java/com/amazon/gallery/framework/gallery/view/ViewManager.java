/*
 * Builds and swaps the gallery's on-screen content. It queries the media items for the current
 * view descriptor, wraps them in a drawable list, and builds a layout and a controller on top of
 * that list. The result is installed as the view content that the renderer draws. Most of this
 * work runs as runnables on a looper thread (refreshMediaItems, createLayout and updateViewContent
 * assert it), so resizes, navigation and DAO observer callbacks are serialized there. Moving
 * between collection, single and zoom layouts goes through a NavigationTransition that receives a
 * completion runnable carrying the target collection, drawables, layout and controller. Layout
 * state is saved before re-layouts and restored afterwards, and it is persisted through save and
 * restore together with the selection and the single-view item, guarded by an account hash.
 */
package com.amazon.gallery.framework.gallery.view;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;

import com.amazon.gallery.foundation.gfx.drawable.AbstractCompositeDrawable;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;
import com.amazon.gallery.foundation.touch.TouchStateMachine;
import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.controller.NoOpController;
import com.amazon.gallery.foundation.ui.controller.ScrollListener;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutThread;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.LayoutVirtualViewManager;
import com.amazon.gallery.foundation.ui.layout.PagedLayout;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.ui.layout.single.SingleLayout;
import com.amazon.gallery.foundation.ui.layout.zoom.ZoomLayout;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.TimeTracker;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.persist.Reader;
import com.amazon.gallery.foundation.utils.persist.Writer;
import com.amazon.gallery.foundation.utils.thread.ThrottleableTaskFactory;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.ChangeList.ChangeType;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.filter.DataSource;
import com.amazon.gallery.framework.data.dao.filter.DataSourceFilter;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.data.dao.mediaitem.AllMediaItemsObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaPropertyObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTagObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTypeObserver;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemDaoChangeList;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.dao.tag.TagTagObserver;
import com.amazon.gallery.framework.data.model.TimelineModel;
import com.amazon.gallery.framework.gallery.DividerTextureFactory;
import com.amazon.gallery.framework.gallery.DrawableItemList;
import com.amazon.gallery.framework.gallery.FocusType;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.gallery.MediaItemDrawableList;
import com.amazon.gallery.framework.gallery.TimelineDrawableList;
import com.amazon.gallery.framework.gallery.app.GalleryAccessibilityContext;
import com.amazon.gallery.framework.gallery.app.GalleryAccessibilityHelper;
import com.amazon.gallery.framework.gallery.app.gfx.GalleryRenderer;
import com.amazon.gallery.framework.gallery.config.GalleryConfiguration;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.timeline.TimelineNavigator;
import com.amazon.gallery.framework.gallery.timeline.TimelineNavigator.TimelineEvent;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor.CollectionType;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.gallery.view.transitions.NavigationTransition;
import com.amazon.gallery.framework.gallery.view.transitions.TimelineTransition;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.TimelineEntry;
import com.amazon.gallery.framework.model.TimelineQuery;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.http.rest.account.UserManager;

import com.amazon.gallery.framework.gallery.utils.messaging.CabMediaItemEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply navigateTo(TagType), and they may override hasTimeline so that
 * createDrawableItemList builds a TimelineDrawableList instead of a plain MediaItemDrawableList.
 * The setters for the multi-select manager, virtual view manager, gallery configuration, profiler
 * and accessibility helper are used unguarded by init, updateViewContent and queryMediaItems. They
 * therefore have to be called before the first layout runs.
 */
public abstract class ViewManager implements ViewNavigator {
    private static final String TAG = ViewManager.class.getName();

    /**
     * What the items of the view are being selected for.
     */
    public enum StateMode {
        NONE,
        SHARE_SELECTION,
        OTHER_SELECTION
    }

    /**
     * Tells the listeners how many items are selected whenever the selection changes.
     */
    private final Object selectionSubscriber = new Object() {
        // Registered on the global bus in init and unregistered in onDestroy. The count comes from
        // the multi-select manager's selected items, so setMultiSelectManager must have been
        // called before any event arrives.
        @Subscribe
        public void onCabMediaItemEvent(CabMediaItemEvent event) {
            notificationManager.notifySelectionSetChanged(multiSelectManager.selectedItems.size());
        }
    };

    /**
     * Starts selecting items for the mode, or stops with NONE. The listeners are told whether every
     * item of the view is on the device.
     */
    public final void setStateMode(StateMode stateMode) {
        // Starts true, so an absent or empty collection reports every item as local. The &= turns
        // it false at the first item without the LOCAL property, but the loop still visits every
        // item.
        boolean allLocal = true;
        final MediaItemCollection mediaItems = getMediaItemCollection();
        if (mediaItems != null) {
            for (MediaItem mediaItem : mediaItems.getMediaItems()) {
                allLocal &= mediaItem.hasProperty(CommonMediaProperty.LOCAL);
            }
        }
        // The mode is passed to the listeners unchanged; this method keeps no mode of its own and
        // changes no selection.
        notificationManager.notifySelectionModeChange(stateMode, allLocal);
    }

    /**
     * @return the items selected, in no particular order
     */
    public final List<MediaItem> getSelectedItems() {
        // A new list is built from the selection set, so callers cannot change the manager's
        // selection through it. The order is the set's iteration order.
        return new ArrayList<MediaItem>(multiSelectManager.selectedItems);
    }

    /**
     * Shared by every instance and returned by getController whenever there is no view content or
     * no controller, so callers of getController never receive null.
     */
    private static final Controller noOpController = new NoOpController();
    /**
     * Static, so one layout thread serves every ViewManager. createLayout hands it to each new
     * layout, and both onDestroy and requestLayoutReset reset it, which affects all instances.
     */
    private static LayoutThread layoutThread = new LayoutThread();
    /**
     * Receives the raw MotionEvents from onTouchEvent and reports gestures to the gesture manager
     * registered in the constructor. updateViewContent switches double tap on or off depending on
     * the layout type.
     */
    private final TouchStateMachine touchMachine = new TouchStateMachine();
    private final MediaItemDao mediaItemDao;
    final TagDao tagDao;
    private final SortTypeDao sortTypeDao;
    private final TimelineModel timelineModel;
    private final GalleryRenderer galleryRenderer;
    private final PhotosDemoManager photosDemoManager;
    private final UserManager userManager;
    private final TimelineNavigator timelineNavigator;
    protected final Activity activity;
    protected final ViewManagerConfig config;
    protected final DividerTextureFactory dividerTextureFactory;
    private final ViewGestureManager gestureManager = new ViewGestureManager(this);
    private final ThrottleableTaskFactory timelineThrottleableTaskFactory = new ThrottleableTaskFactory();
    /**
     * Pending layout state to apply on the next refresh. saveLayoutState only fills it while it is
     * null, restore sets it from the reader, and refreshMediaItems consumes and clears it.
     * navigateTo, clearLayoutState and requestLayoutReset discard it.
     */
    LayoutState layoutState;
    /**
     * The current media collection, drawable list, layout and controller. updateViewContent
     * replaces it, and onPause moves it into savedViewContent and sets it to null.
     */
    ViewContent viewContent;
    private LayoutVirtualViewManager virtualManager;
    private FocusChangeListener focusChangeListener;
    private GalleryConfiguration galleryConfiguration;
    private GalleryAccessibilityHelper galleryAccessibilityHelper;
    private MultiSelectDrawableManager multiSelectManager;
    /**
     * Captured when navigating from a collection layout into an item, and consumed once by
     * navigateBackToCollection if the new layout has the same type.
     */
    private LayoutState prevTransitionedLayoutState;
    ViewNotificationManager notificationManager = new ViewNotificationManager();
    /**
     * Runs the queued runnables; queueEvent is the ordinary lane and queuePriorityEvent the
     * priority lane. pausePolling is called before transitions, and updateViewContent calls
     * resumePolling.
     */
    ViewManagerLooper looper = new ViewManagerLooper();
    /**
     * Volatile because it is read on the calling thread (navigateBack, onKey, scroll callbacks)
     * and is replaced on the looper thread by navigateTo.
     */
    protected volatile ViewDescriptor viewDescriptor;
    /**
     * Stays empty until the first queued onSizeChanged runs, and onPause empties it again. While
     * it is empty, refreshMediaItems and the navigations return early. It is also the lock shared
     * by onPause and refreshMediaItems.
     */
    protected RectF clientArea = new RectF();
    private ComponentProfiler profiler;
    private ComponentProfiler viewContentProfiler;
    /**
     * Read by createLayout for the top offset and by updateViewContent to decide whether the
     * drawable list is shrunk.
     */
    private volatile boolean whisperPlayModeEnabled = false;
    /**
     * Base filter for queryMediaItems. updateViewContent replaces it with a new MediaFilter
     * whenever whisper play mode is off, so a filter given to setMediaFilter lasts until the next
     * view update in that mode.
     */
    private MediaFilter mediaFilter = new MediaFilter();
    /**
     * Set when a re-query was asked for while the client area was empty. It makes the next refresh
     * query again even when that refresh asks to reuse the current items.
     */
    boolean hasStaleMediaItems = false;
    private MediaItemDrawableFactory mediaItemDrawableFactory;

    /**
     * Only stores the collaborators and wires listeners; nothing is queried or laid out until init
     * runs.
     */
    public ViewManager(final Activity activity,
            final ViewManagerConfig config,
            final MediaItemDao mediaItemDao,
            final TagDao tagDao,
            final SortTypeDao sortTypeDao,
            final TimelineModel timelineModel,
            final GalleryRenderer galleryRenderer,
            final PhotosDemoManager photosDemoManager,
            final ViewDescriptorQuery viewDescriptorQuery,
            final UserManager userManager,
            final TimelineNavigator timelineNavigator) {
        this.activity = activity;
        this.config = config;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.sortTypeDao = sortTypeDao;
        this.timelineModel = timelineModel;
        this.galleryRenderer = galleryRenderer;
        this.photosDemoManager = photosDemoManager;
        this.viewDescriptorQuery = viewDescriptorQuery;
        this.userManager = userManager;
        this.timelineNavigator = timelineNavigator;
        this.dividerTextureFactory = config.getDividerTextureFactory();
        // Gestures recognized from onTouchEvent reach the gesture manager from here on.
        touchMachine.registerGestureListener(gestureManager);

        // The system UI visibility listener is only installed when the activity has a window;
        // without it, full screen is not left automatically when the system bars reappear.
        Window window = activity.getWindow();
        if (window != null) {
            window.getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityChangeListener);
        }
    }

    /**
     *
     * @return True, if whisper play mode is enabled.
     */
    public final boolean isWhisperPlayModeEnabled() {
        return whisperPlayModeEnabled;
    }

    /**
     * Toggle whisper play mode.
     *
     * @param whisperPlayModeEnabled True, to enable whisper play mode. False, to disable.
     */
    public final void setWhisperPlayModeEnabled(final boolean whisperPlayModeEnabled) {
        // Acts only on an actual change, because every change triggers a full re-query of the
        // current view.
        if (whisperPlayModeEnabled != this.whisperPlayModeEnabled) {
            this.whisperPlayModeEnabled = whisperPlayModeEnabled;

            if (this.whisperPlayModeEnabled) {
                // only show items that are in the cloud
                final MediaFilter mediaFilter = new MediaFilter();
                DataSourceFilter sourceFilter = new DataSourceFilter(DataSource.HAS_CLOUD);
                mediaFilter.setDataSourceFilter(sourceFilter);
                this.mediaFilter = mediaFilter;
            } else {
                // Turning the mode off installs an unfiltered MediaFilter, which discards any
                // filter set earlier through setMediaFilter.
                this.mediaFilter = new MediaFilter();
            }

            // Queues a navigation to the same descriptor. That drops the saved layout state,
            // re-queries with the new filter, and lets createLayout and updateViewContent apply
            // the new top offset and shrink.
            navigateTo(viewDescriptor);
        }
    }

    public final Layout getCurrentLayout() {
        // Returns null before the first layout and after onPause until the content is reused or
        // rebuilt.
        return (viewContent != null) ? viewContent.layout : null;
    }

    // *****************************************************************************************************************
    // Accessors
    // *****************************************************************************************************************

    public final void setMultiSelectManager(final MultiSelectDrawableManager multiSelectManager) {
        this.multiSelectManager = multiSelectManager;
    }

    /**
     * @return The type of the current layout, or null if there is no view content.
     */
    public final LayoutType getLayoutType() {
        return viewContent != null ? viewContent.layout.getType() : null;
    }

    public final void setLayoutVirtualViewManager(final LayoutVirtualViewManager virtualManager) {
        this.virtualManager = virtualManager;
    }

    public final void setGalleryConfiguration(final GalleryConfiguration galleryConfiguration) {
        this.galleryConfiguration = galleryConfiguration;
    }

    public final void setProfiler(final Profiler profiler) {
        // One profiler times this class's queries, and the other is passed to every ViewContent.
        // queryMediaItems calls profiler.newTimer, so this must be called before the first query.
        this.profiler = new ComponentProfiler(profiler, ViewManager.class);
        this.viewContentProfiler = new ComponentProfiler(profiler, ViewContent.class);
    }

    public final void setMediaItemDrawableFactory(MediaItemDrawableFactory mediaItemDrawableFactory) {
        this.mediaItemDrawableFactory = mediaItemDrawableFactory;
        // The factory gets the activity as its context here; onDestroy hands it null again.
        if (this.mediaItemDrawableFactory != null) {
            this.mediaItemDrawableFactory.setActivityContext(this.activity);
        }
    }

    public final void setGalleryAccessibilityHelper(GalleryAccessibilityHelper galleryAccessibilityHelper) {
        this.galleryAccessibilityHelper = galleryAccessibilityHelper;
    }

    public final void setMediaFilter(MediaFilter mediaFilter) {
        // Takes effect at the next query and does not trigger a refresh by itself.
        this.mediaFilter = mediaFilter;
    }

    /**
     * Initialize and start the ViewManager.
     */
    public final void init() {
        // Start layout looper.
        looper.start();
        // Selection changes posted on the global bus reach the listeners from now until onDestroy.
        GlobalMessagingBus.register(selectionSubscriber);
        looper.unpause();

        // Setup view descriptor.
        if (viewDescriptor == null) {
            // Only when no descriptor exists yet, so a descriptor set by an earlier restore is
            // kept. galleryConfiguration must already be set.
            viewDescriptor = galleryConfiguration.getInitialViewDescriptor();
        }

        // Load layout data 
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point point = new Point();

        // Uses the real display size, which includes system decorations, to size the client area
        // before any view reports its own size.
        display.getRealSize(point);

        // The client area is still empty at this point, so the size is not discarded as a
        // duplicate and the first layout is queued.
        onSizeChanged(point.x, point.y);
    }

    /**
     * Reads back, in the same order as save writes them, the account hash, the single-view media
     * item, the selected item ids and the layout state. It is meant to run before init, because
     * init only creates a descriptor when none exists.
     */
    public final void restore(final Reader reader) {
        GLogger.i(TAG, "#restore(reader = %s) invoked", reader);

        // account hash
        final int hash = reader.getInt("account-hash");

        // bundle is for another account
        if (hash != 0 && hash != accountHash()) {
            viewDescriptor = galleryConfiguration.getInitialViewDescriptor();

            // clear layout state
            layoutState = null;

            // nothing to do, so return
            return;
        }

        // if view descriptor is null then there was no saved state, so just get the initial view descriptor
        if (viewDescriptor == null) {
            viewDescriptor = galleryConfiguration.getInitialViewDescriptor();
        }

        // view descriptor
        reader.beginObject("view-descriptor");
        {
            // Only version 1 is understood. Any other version is logged, the descriptor's media
            // item is left as it was, and the object is still closed so the following keys line
            // up.
            final int version = reader.getInt("version");
            switch (version) {
                case 1:
                    // A missing key yields null, so a bundle saved in a collection view returns
                    // the descriptor to that collection.
                    final String mediaItem = reader.getString("media-item", null);
                    if (mediaItem != null) {
                        viewDescriptor.mediaItem = ObjectID.parseString(mediaItem);
                    } else {
                        viewDescriptor.mediaItem = null;
                    }
                break;
                default:
                    GLogger.i(TAG,
                            "version mismatch while restoring view descriptor: expected = %d, actual = %s",
                            1,
                            version);
                break;
            }
        }
        reader.endObject("view-descriptor");

        // selected items
        if (null != multiSelectManager) {
            // Ids are collected into a set first, so duplicates collapse. Each id is then looked
            // up in the DAO, and items that no longer exist are dropped silently.
            final Set<ObjectID> selectedIds = new HashSet<>();
            reader.beginObject("selected-items");
            final int count = reader.getInt("count");
            for (int i = 0; i < count; i++) {
                // Missing keys default to an empty string and are skipped. For example, with count
                // 3 and media-item-1 missing, two ids are read.
                final String selectedId = reader.getString("media-item-" + i, "");
                if (!selectedId.isEmpty()) {
                    selectedIds.add(ObjectID.parseString(selectedId));
                }
            }
            reader.endObject("selected-items");
            for (final ObjectID selectedId : selectedIds) {
                final MediaItem selectedItem = mediaItemDao.getItemById(selectedId);
                if (selectedItem != null) {
                    // Added straight into the manager's set; no selection event is posted here, so
                    // the listeners' selection count is not updated by restore.
                    multiSelectManager.selectedItems.add(selectedItem);
                }
            }
        }

        // layout state
        layoutState = LayoutState.deserialize(reader);
    }

    /**
     * Persist the view manager state to a writer.
     *
     * @param writer
     */
    public final synchronized void save(final Writer writer) {
        // Synchronized, like navigateTo(NavDirection). It assumes a descriptor exists, so it
        // should only be called after init or restore has set one.
        GLogger.i(TAG, "#save(writer = %s) invoked", writer);

        // Written first because restore reads it first to decide whether the rest belongs to the
        // current account.
        writer.putInt("account-hash", accountHash());

        // view descriptor
        writer.beginObject("view-descriptor");
        {
            writer.putInt("version", 1);
            // Omitted in collection views; restore then reads null and clears the descriptor's
            // media item.
            if (viewDescriptor.mediaItem != null) {
                writer.putString("media-item", viewDescriptor.mediaItem.toString());
            }
        }
        writer.endObject("view-descriptor");

        // selected items
        if (null != multiSelectManager) {
            writer.beginObject("selected-items");
            // The count is followed by keys media-item-0 to media-item-(count-1), numbered in the
            // set's iteration order.
            writer.putInt("count", multiSelectManager.selectedItems.size());
            int i = 0;
            for (final MediaItem selectedItem : multiSelectManager.selectedItems) {
                writer.putString("media-item-" + i, selectedItem.getObjectId().toString());
                i++;
            }
            writer.endObject("selected-items");
        }

        // saveLayoutState keeps an already pending state, so the persisted state can be an older
        // pending one rather than a snapshot of the current layout.
        saveLayoutState();

        // layout state
        if (layoutState != null) {
            // Written last, matching restore, which deserializes the layout state after the
            // selection.
            LayoutState.serialize(writer, layoutState);
        }
    }

    /**
     * @return Hash of the current account, or -1 if there is no account.
     */
    private int accountHash() {
        // Only the hash of the account string is persisted; with no account, -1 is stored.
        final String account = userManager.getAccount();
        return (account == null) ? -1 : account.hashCode();
    }

    /**
     * Clear the layout state.
     */
    public final void clearLayoutState() {
        // With no pending state, the next refresh lays out around the descriptor's media item, or
        // uses the layout's default position.
        layoutState = null;
    }

    /**
     * Reuse the saved view content if the ViewManager has stored the value in onPause().
     */
    public final void reuseSavedViewContent() {
        // Puts back the content that onPause set aside. savedViewContent itself is kept, so
        // onDestroy can still discard its drawables.
        if (savedViewContent != null) {
            viewContent = savedViewContent;
            if (viewContent != null) {
                // Pairs with the onHide that updateViewContent calls when it replaces a content.
                viewContent.onShow();
            }
        }
    }

    /**
     * Pause the looper and keep the current view content.
     */
    public final void onPause() {
        GLogger.i(TAG, "#onPause() invoked");
        // pause looper
        looper.pause(new Runnable() {
            @Override
            public void run() {
                // save the current layout state, so we can restore later
                saveLayoutState();
                // Keep the view content for reuse.
                savedViewContent = viewContent;
                viewContent = null;

                // empty client area
                synchronized (ViewManager.this.clientArea) {
                    ViewManager.this.clientArea.setEmpty();
                }
            }
        });
    }

    public final void onResume() {
        GLogger.i(TAG, "#onResume() invoked");
        // Only resumes the looper. The content comes back through reuseSavedViewContent or through
        // the next onSizeChanged.
        looper.unpause();
    }

    /**
     * Stop the ViewMangager.
     */
    public void onDestroy() {
        // Not final, unlike most members, so subclasses can extend the teardown.
        GLogger.i(TAG, "#onDestroy() invoked");

        // The looper is terminated before the shared layout thread is reset and the drawables of
        // the saved content are discarded.
        looper.terminate();

        // The layout thread is static, so this reset also affects any other ViewManager.
        layoutThread.reset();

        // dispose of all stored drawables
        if (savedViewContent != null) {
            savedViewContent.drawableItems.discardAll();
        }

        // unregister observers
        unregisterObservers();
        // unregisterObservers only removes the observers for the current descriptor's collection
        // type, so the all-items observer is also removed explicitly.
        mediaItemDao.unregisterObserver(allMediaItemsObserver);

        // listener
        GlobalMessagingBus.unregister(multiSelectManager);
        GlobalMessagingBus.unregister(selectionSubscriber);

        // release activity ref in drawable factory
        if (mediaItemDrawableFactory != null) {
            // Drops the activity reference that setMediaItemDrawableFactory gave the factory.
            mediaItemDrawableFactory.setActivityContext(null);
        }

        // cancel the pending timeline update.
        timelineModel.lastUpdateRequest.cancel();
    }

    /**
     * Layout the view manager's contents.
     *
     * @param width
     *            view manager's client area width
     * @param height
     *            view manager's client area height
     */
    public final void onSizeChanged(final int width, final int height) {
        // Compared on the calling thread against the area as last set on the looper. For example,
        // a second 1080x1920 call after the first has run is discarded. Two calls made before the
        // first one runs are both queued.
        if (clientArea.height() == height && clientArea.width() == width) {
            GLogger.i(TAG, "Discard duplicated onSizeChanged");
            return;
        }

        looper.queueEvent(new Runnable() {
            @Override
            public void run() {
                TimeTracker.log("layout started");
                // save the layout state, in case we need to restore it later
                saveLayoutState();

                // False on the first layout and after onPause, so the rotation notification only
                // fires when an existing area is resized.
                final boolean hadSize = !clientArea.isEmpty();

                // update the client area
                clientArea.set(0, 0, width, height);
                // re-layout media items
                refreshMediaItems(true, false);

                // notify the listener
                if (hadSize) {
                    notificationManager.notifyRotation();
                }
                TimeTracker.log("layout finished");

            }
        });
    }

    public final boolean onKey(final int keyCode, final KeyEvent event) {

        // getController falls back to the no-op controller, so the controller always gets the
        // first chance at the key.
        final Controller controller = getController();
        if (controller != null) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    // if the key code isn't handled, then
                    // try to handle it with cardinal navigation
                    if (controller.onKeyDown(keyCode)) {
                        return true;
                    }

                    // Keys the controller did not consume on key-down are mapped to a navigation
                    // direction. Keys with no direction end up returning false.
                    final NavDirection direction = NavDirection.getDirectionForKey(keyCode);
                    if (direction != null) {
                        return navigateTo(direction);
                    }
                break;

                case KeyEvent.ACTION_UP:
                    // Key-up events are only offered to the controller and never mapped to a
                    // direction.
                    return controller.onKeyUp(keyCode);

                default:
            }
        }

        return false;
    }

    /**
     * Runs on the calling thread, not the looper. The controller's navigateTo returns the new
     * layout index, and a negative value means the move failed.
     */
    public final synchronized boolean navigateTo(final NavDirection direction) {
        final Controller controller = getController();

        if (controller != null && viewContent != null) {
            final DrawableItemList lastTransitionedDrawableItems = viewContent.drawableItems;

            final int focusedIndex = viewDescriptor.focusedLayoutIndex;

            final int layoutIndex = controller.navigateTo(focusedIndex, direction);

            // if the index changed successfully then notify the listener
            if ((focusedIndex != layoutIndex || direction == NavDirection.IN) && layoutIndex >= 0) {
                final int collectionIndex = lastTransitionedDrawableItems.getNearestCollectionIndex(layoutIndex);
                viewDescriptor.focusedMediaItemIndex = collectionIndex;
                viewDescriptor.focusedLayoutIndex = layoutIndex;

                galleryAccessibilityHelper.sendEventForVirtualViewId(layoutIndex,
                        AccessibilityEvent.TYPE_VIEW_FOCUSED);

                return true;
            }

            // A failed UP outside full screen hands focus to the surrounding chrome and reports
            // the key as handled, even when no focus listener is set.
            if (!viewContent.fullScreenEnabled && direction == NavDirection.UP) {
                // request that focus update to next view, i.e top nav, footer etc
                if (focusChangeListener != null) {
                    focusChangeListener.requestFocusOnChrome();
                }

                return true;
            } else if (direction == NavDirection.DOWN) {
                return false;
            }
        }

        return false;
    }

    /**
     * Gaining focus sends IN to the controller and losing focus sends OUT. The resulting index
     * only drives an accessibility event posted to the UI thread; the descriptor's focus fields
     * are not changed here.
     */
    public final void onFocusChange(final boolean hasFocus) {
        if (viewContent != null) {
            final Controller controller = getController();
            if (controller != null) {
                final int focusedIndex = viewDescriptor.focusedLayoutIndex;
                final int layoutIndex = controller.navigateTo(focusedIndex,
                        hasFocus ? NavDirection.IN : NavDirection.OUT);

                // if the index changed successfully then notify the listener
                if (layoutIndex >= 0) {
                    galleryAccessibilityHelper.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            galleryAccessibilityHelper.sendEventForVirtualViewId(layoutIndex,
                                    AccessibilityEvent.TYPE_VIEW_FOCUSED);

                        }
                    });
                }
            }
        }
    }

    // *****************************************************************************************************************
    // Event handling
    // *****************************************************************************************************************

    /**
     * Pass a {@link android.view.MotionEvent} into the ViewManager.
     *
     * @param event
     * @return True, if the event was handled
     */
    public final boolean onTouchEvent(final MotionEvent event) {
        return touchMachine.onTouchEvent(event);
    }

    public final boolean hasViewStateListener(final ViewStateListener viewStateListener) {
        return notificationManager.hasViewStateListener(viewStateListener);
    }

    public final void addViewStateListener(final ViewStateListener viewStateListener) {
        notificationManager.addListener(viewStateListener);
    }

    public final void removeViewStateListener(final ViewStateListener viewStateListener) {
        notificationManager.removeListener(viewStateListener);
    }

    public final void setFocusChangeListener(final FocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    /**
     * Enter full screen.
     */
    public final void enterFullScreen() {
        // Does nothing before the first content exists or while the content is set aside by
        // onPause.
        if (viewContent != null) {
            if (!viewContent.fullScreenEnabled) {
                // don't enter full screen mode while items are selected
                if (!multiSelectManager.hasSelection()) {
                    viewContent.fullScreenEnabled = true;
                    galleryRenderer.onEnterFullScreen();
                    // Listeners receive the current layout type with the notification.
                    notificationManager.notifyEnterFullScreen(viewContent.layout.getType());
                }
            }
        }
    }

    /**
     * Exit full screen.
     */
    public final void exitFullScreen() {
        if (viewContent != null) {
            if (viewContent.fullScreenEnabled) {
                viewContent.fullScreenEnabled = false;
                galleryRenderer.onExitFullScreen();
                // Called both directly and from the system UI visibility listener when a system
                // bar reappears.
                notificationManager.notifyExitFullScreen(viewContent.layout.getType());
            }
        }
    }

    /**
     * Toggle full screen mode.
     */
    public final void toggleFullScreen() {
        if (viewContent.fullScreenEnabled) {
            exitFullScreen();
        } else {
            enterFullScreen();
        }
    }

    public final ViewDescriptor getViewDescriptor() {
        return viewDescriptor;
    }

    public final Controller getController() {
        // Never returns null: without content or a controller, the shared no-op controller is
        // returned.
        return viewContent != null && viewContent.controller != null ? viewContent.controller : noOpController;
    }

    /**
     * Returns the hit test result for the center of the client area.
     *
     * @return The hit test result at the center of the current view, or null if there is no layout.
     */
    public final HitTestResult getCenterItem() {
        HitTestResult result = null;

        if (viewContent != null && viewContent.layout != null) {
            // Hit-tests the center of the whole client area. While the area is empty, that center
            // is (0, 0).
            result = viewContent.layout.hitTest(clientArea.centerX(), clientArea.centerY());
        }

        return result;
    }

    /**
     * Returns the MediaItem in the center of the current view.
     *
     * @return The MediaItem which is in the center of the current view, or null if the center item is not a media item.
     */
    public final MediaItem getCenterMediaItem() {
        final HitTestResult hitResult = getCenterItem();
        if (hitResult == null) {
            return null;
        }
        final LayoutItem item = hitResult.layoutItem;
        // Dividers or any other non-media layout items at the center give null.
        if (item instanceof MediaItemDrawable) {
            return ((MediaItemDrawable)item).getMediaItem();
        } else {
            return null;
        }
    }

    /**
     *
     * @param collectionIndex The index of the item to set focus on.
     * @param isFocused true if the item should be focused and false if it should not be.
     *
     */
    public final void setFocused(final int collectionIndex, final boolean isFocused, final FocusType focusType, final boolean animate) {
        // Reads the field once, so the rest of the method works on one content even if
        // updateViewContent replaces it meanwhile.
        final ViewContent viewContent = this.viewContent;
        if (viewContent != null) {
            final DrawableItemList items = viewContent.drawableItems;
            // Layout indices can differ from collection indices, for example where a list also
            // holds dividers, so the index is mapped before it is used.
            final int layoutIndex = items.collectionToLayoutIndex(collectionIndex);

            if (items != null && items.getItemCount() > layoutIndex) {
                try {
                    final LayoutItem item = items.getItem(layoutIndex);
                    if (item != null) {
                        if (item instanceof MediaItemDrawable) {
                            // Only media item drawables get a focus state, and their overlay is
                            // invalidated so the change is drawn.
                            item.setFocus(isFocused, focusType.type());
                            items.invalidateOverlayDrawable((AbstractCompositeDrawable)item);
                        }

                        // scroll the item into view if requested
                        if (viewContent.layout != null && animate) {
                            // Scrolling happens for any item at that index when animate is set,
                            // including non-media items.
                            viewContent.layout.bringToView(layoutIndex, 0.5f);
                        }
                    }
                } catch (final IndexOutOfBoundsException ex) {
                    GLogger.e(TAG, "Index out of bounds exception while trying to set item focus in view manager", ex);
                }
            }
        }
    }

    /**
     * Returns the MediaItemCollection set for the view.
     */
    public final MediaItemCollection getMediaItemCollection() {
        final ViewContent viewContent = this.viewContent;
        return (viewContent != null) ? viewContent.mediaItems : null;
    }

    public final boolean isInSingleView() {
        // A descriptor that names a media item means the view shows a single item (single or zoom
        // layout).
        return viewDescriptor != null && viewDescriptor.mediaItem != null;
    }

    /**
     * Removes the selected state from all dividers in the timeline.
     */
    public final void clearSelectedDivider() {
        // Only timeline views have dividers. The list is cast to TimelineDrawableList, so this
        // relies on hasTimeline matching the list that createDrawableItemList built.
        if (viewContent != null && hasTimeline()) {
            final TimelineDrawableList drawableList = (TimelineDrawableList)viewContent.drawableItems;
            drawableList.setSelectedDivider(-1);
        }
    }

    public final void navigateTo(final ViewDescriptor nextViewDescriptor) {
        // Queued on the looper. Observers for the old descriptor are removed before the field is
        // replaced, because unregisterObservers reads the descriptor's collection type and keys.
        looper.queueEvent(new Runnable() {
            @Override
            public void run() {

                // Hide timeline navigation if it's visible when navigate to any view.
                if (timelineNavigator != null) {
                    timelineNavigator.hideTimelineNavigator(TimelineEvent.SYSTEM_CLOSE);
                }

                unregisterObservers();
                viewDescriptor = nextViewDescriptor;

                // update layout state
                layoutState = null;

                // Reuse is false, so the items are always re-queried, and queryMediaItems
                // registers the observers for the new descriptor.
                refreshMediaItems(false, false);
            }
        });
    }

    /**
     * Navigates to the supplied collection index in the current layout.
     *
     * @param collectionIndex
     */
    public final void navigateToCollectionIndex(final int collectionIndex) {
        // Runs on the calling thread and reads the current content directly. It builds a hit test
        // result for the mapped layout index as if that item had been tapped.
        int index = viewContent.drawableItems.collectionToLayoutIndex(collectionIndex);
        HitTestResult hitTestResult = new HitTestResult(index, viewContent.drawableItems.getItem(index));
        navigateTo(hitTestResult);
    }

    /**
     * Enters a single-item layout from the tapped item. When the current layout is already SINGLE,
     * createLayout builds a zoom layout from it instead.
     */
    public final void navigateTo(final HitTestResult hitTestResult) {
        looper.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (clientArea.isEmpty()) {
                    return;
                }

                // fail fast if null
                final ViewContent lastTransitionedViewContent = viewContent;
                if (lastTransitionedViewContent == null) {
                    return;
                }

                // Polling stays paused until updateViewContent installs the new content and
                // resumes it.
                looper.pausePolling();
                // Removed here and registered again just before the transition, for the same
                // collection type and keys.
                unregisterObservers();

                // The hit index is a layout index, so it is mapped to the nearest collection
                // index, which the descriptor stores.
                final int collectionIndex = lastTransitionedViewContent.drawableItems
                        .getNearestCollectionIndex(hitTestResult.index);

                final MediaItemCollection currentMediaItemCollection = lastTransitionedViewContent.mediaItems;

                MediaItemDrawable fromLayoutItem = (MediaItemDrawable)hitTestResult.layoutItem;
                MediaItem mediaItem = fromLayoutItem.getMediaItem();

                // setup the view descriptor
                viewDescriptor.mediaItemType = mediaItem.getType();
                viewDescriptor.mediaItem = mediaItem.getObjectId();
                viewDescriptor.focusedMediaItemIndex = collectionIndex;
                // Sets the bound that the scroll listener checks before it moves the descriptor's
                // focus.
                viewDescriptor.collectionSize = currentMediaItemCollection.getMediaItems().size();

                // save the layout state, so we can return back to it (if returning specifically to a collection layout)
                if (viewContent.layout.getType().isCollection()) {
                    prevTransitionedLayoutState = createSaveLayoutState();
                }
                // Hide timeline navigation if it's visible when enter to single view.
                if (timelineNavigator != null) {
                    timelineNavigator.hideTimelineNavigator(TimelineEvent.SYSTEM_CLOSE);
                }

                final DrawableItemList fromDrawableItems = lastTransitionedViewContent.drawableItems;

                // Timeline updates are not skipped, so a timeline view issues a new timeline
                // request here.
                final DrawableItemList toDrawableItems = createDrawableItemList(currentMediaItemCollection, false);
                // goToSingle is false, so the current layout type decides between a single and a
                // zoom target.
                final Layout toLayout = createLayout(toDrawableItems, hitTestResult, false);

                // setup the target layout
                final int toIndex = toDrawableItems.collectionToLayoutIndex(collectionIndex);
                toLayout.layout(toIndex);

                // get the target media item
                final MediaItemDrawable toLayoutItem = (MediaItemDrawable)toLayout.getItem(toIndex);

                // Only a debug check; a null target is passed on to the transition.
                DebugAssert.assertTrue(toLayoutItem != null);

                final Controller toController = createController(toLayout);

                // register observers before the transition
                registerObservers(viewDescriptor);

                // initiate transition
                doTransition(fromLayoutItem,
                        toLayoutItem,
                        lastTransitionedViewContent.layout,
                        fromDrawableItems,
                        toLayout,
                        currentMediaItemCollection,
                        toDrawableItems,
                        toController);
            }
        });
    }

    /**
     * Begin the NavigationTransition, and set a runnable that executes once the transition ends, which sets up the
     * items in the new view.
     *
     * @param from The MediaItemDrawable responsible for the corresponding item in the last layout.
     * @param to The MediaItemDrawable responsible for the corresponding item in the target layout.
     * @param fromLayout The layout being transitioned from.
     * @param fromDrawableItems The drawable items in the last layout.
     * @param toLayout The layout being transitioned to.
     * @param mediaItemCollection The media item collection being used.
     * @param toDrawableItems The drawable items in the target layout.
     * @param toController The controller for the target layout.
     */
    private void doTransition(final MediaItemDrawable from, final MediaItemDrawable to, final Layout fromLayout,
            final DrawableItemList fromDrawableItems, final Layout toLayout,
            final MediaItemCollection mediaItemCollection, final DrawableItemList toDrawableItems,
            final Controller toController) {

        // Deactivate the drawable items being transitioned from
        fromDrawableItems.deactivate();

        // Create the NavigationTransition
        NavigationTransition transition = config.getNavTransition(galleryRenderer, fromLayout, toLayout);

        // Initialize it with the data required
        transition.setData(galleryRenderer, from, to, fromDrawableItems, toDrawableItems);

        // Kick it off and set the runnable for when the transition completes
        transition.beginTransition(new TransitionCompleteRunnable(this, mediaItemCollection, toDrawableItems,
                toLayout, toController));
    }

    /**
     * Queue an update of the view contents.
     *
     * @param mediaItemCollection
     * @param drawableItems
     * @param layout
     * @param controller
     */
    final void queueUpdateViewContent(final MediaItemCollection mediaItemCollection,
            final DrawableItemList drawableItems, final Layout layout, final Controller controller) {
        // The priority lane lets the new content be installed ahead of ordinary queued work.
        looper.queuePriorityEvent(new Runnable() {
            @Override
            public void run() {
                updateViewContent(mediaItemCollection, drawableItems, layout, controller);
            }
        });
    }

    public final void navigateUp() {
        looper.queueEvent(new Runnable() {
            @Override
            public void run() {
                // In single view, the item is cleared and the view returns to its collection at
                // the focused index.
                if (viewDescriptor.mediaItem != null) {
                    viewDescriptor.mediaItem = null;
                    viewDescriptor.mediaItemType = null;

                    navigateBackToCollection(viewDescriptor.focusedMediaItemIndex);

                } else {
                    final TagType tagType;
                    // Tag collections go up to the view of their tag's type; every other
                    // collection goes up to ALBUM.
                    if (viewDescriptor.collectionType == CollectionType.TAG) {
                        tagType = viewDescriptor.getTag().getType();
                    } else {
                        tagType = TagType.ALBUM;
                    }

                    // Dispatches to the subclass, which decides how to show that tag type.
                    navigateTo(tagType);
                }
            }
        });
    }

    /**
     * Return to the appropriate view when the device back button is pressed.
     *
     * @return True: We are returning to the appropriate view, so the back button is consumed.
     *         False: There is nothing to do here, so we can exit.
     */
    @Override
    public final boolean navigateBack() {
        // Captured once, so the queued runnables act on the descriptor that was current when back
        // was pressed. Whenever a media item is set, the key is reported as consumed, even if no
        // layout exists yet or the layout is neither single nor zoom.
        final ViewDescriptor viewDescriptor = this.viewDescriptor;
        // Determine if we have a zoom layout
        if (viewDescriptor.mediaItem != null) {
            final Layout layout = viewContent == null ? null : viewContent.layout;
            if (layout != null) {
                if (layout.getType() == LayoutType.SINGLE) {
                    // If we are in a 'custom data set' with only one media item, back out to the previous view.
                    // Otherwise consume the back button and go back to the collection
                    // view which contains this media item.
                    if (viewDescriptor.collectionType == CollectionType.CUSTOM_DATA_SET) {
                        // A custom data set with fewer than two items returns false, so the caller
                        // backs out of the view instead. For example, a one-item set returns
                        // false.
                        if (viewDescriptor.customDataSet.getMediaItems().size() < 2) {
                            return false;
                        }
                    }
                    // Go back to the appropriate view.
                    looper.queuePriorityEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (viewDescriptor.mediaItem != null) {
                                viewDescriptor.mediaItem = null;
                                viewDescriptor.mediaItemType = null;
                                navigateBackToCollection(viewDescriptor.focusedMediaItemIndex);
                            }
                        }
                    });
                } else if (layout.getType() == LayoutType.ZOOM) {
                    // If we are zoomed in to a media item then return to the collection view
                    // which contains that media item.
                    looper.pausePolling();
                    looper.queuePriorityEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (viewDescriptor.mediaItem != null) {
                                navigateBackToCollection(viewDescriptor.focusedMediaItemIndex);
                            }
                        }
                    });
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the looper. It rebuilds the drawables and layout for the same collection and
     * animates from the current item to its counterpart.
     */
    private void navigateBackToCollection(final int navigateToIndex) {
        if (clientArea.isEmpty()) {
            return;
        }

        final ViewContent lastTransitionedViewContent = viewContent;
        if (lastTransitionedViewContent == null) {
            GLogger.w(TAG, "#navigateUp(): can't nav up; viewContent is null");
            return;
        }

        // Listeners are told that focus is lost while the descriptor still holds the values the
        // view is leaving.
        notificationManager.notifyFocusLost(viewDescriptor);

        unregisterObservers();

        final MediaItemCollection mediaItemCollection = lastTransitionedViewContent.mediaItems;
        final DrawableItemList fromDrawableItems = lastTransitionedViewContent.drawableItems;
        final DrawableItemList toDrawableItems = createDrawableItemList(mediaItemCollection, false);
        final Layout toLayout = createLayout(toDrawableItems, null, false);

        // fromLayoutType holds the type of the new target layout.
        LayoutType fromLayoutType = toLayout.getType();

        // The state saved on entry is applied only when the target is a collection layout of the
        // same type. It is used once and then cleared.
        if (fromLayoutType.isCollection() && prevTransitionedLayoutState != null
                && fromLayoutType.toString().equals(prevTransitionedLayoutState.getType())) {
            // restore the saved layout state for collection layouts
            prevTransitionedLayoutState.restoreLayoutStateWithFocusedIndex(toLayout,
                    viewDescriptor.focusedMediaItemIndex, mediaItemCollection, clientArea, toDrawableItems);
            prevTransitionedLayoutState = null;
        } else {
            // setup the target layout
            int toIndex = fromDrawableItems.collectionToLayoutIndex(viewDescriptor.focusedMediaItemIndex);

            toLayout.layout(toIndex);
        }

        // Clamped in case the collection shrank. For example, index 10 with 8 items becomes 7.
        int lastCollectionIndex = navigateToIndex;
        if (navigateToIndex >= mediaItemCollection.getMediaItems().size()) {
            lastCollectionIndex = mediaItemCollection.getMediaItems().size() - 1;
        }

        // get the target media item
        MediaItemDrawable fromMediaItemDrawable = (MediaItemDrawable)lastTransitionedViewContent.layout
                .getItem(fromDrawableItems.collectionToLayoutIndex(lastCollectionIndex));

        // Without a source drawable there is nothing to animate from, so the navigation is
        // abandoned after a debug message.
        if (fromMediaItemDrawable == null) {
            DebugAssert.assertMsg("Navigate back to collection from missing media item");
            return;
        }

        MediaItemDrawable toMediaItemDrawable = (MediaItemDrawable)toLayout.getItem(toDrawableItems
                .collectionToLayoutIndex(lastCollectionIndex));

        if (toMediaItemDrawable == null) {
            DebugAssert.assertMsg("Navigate back to collection from media item which doesn't exist");
            return;
        }

        final Controller toController = createController(toLayout);

        // register observers before the transition
        registerObservers(viewDescriptor);

        doTransition(fromMediaItemDrawable,
                toMediaItemDrawable,
                lastTransitionedViewContent.layout,
                fromDrawableItems,
                toLayout,
                mediaItemCollection,
                toDrawableItems,
                toController);
    }

    /**
     * Re-query or re-layout the media items of the current view descriptor and update the view content.
     *
     * @param reuseMediaItems True, to reuse the current media items if they are not stale.
     * @param skipTimelineModelUpdate True, to skip the timeline model update.
     */
    private void refreshMediaItems(final boolean reuseMediaItems, final boolean skipTimelineModelUpdate) {
        // Must run on the looper thread, like every method that builds drawables or layouts.
        DebugAssert.assertTrue(ViewManagerLooper.inLooperThread());

        if (clientArea.isEmpty()) {
            // remember to query again once there is a client area
            if (!reuseMediaItems) {
                hasStaleMediaItems = true;
            }
            return;
        }

        // The false flag announces that the view is changing; updateViewContent sends the matching
        // notification with true.
        notificationManager.notifyViewStateChange(viewDescriptor, false);

        final MediaItemCollection mediaItemCollection;
        // Reuse needs an existing content and no pending stale mark; otherwise the items are
        // queried.
        if (reuseMediaItems && viewContent != null && !hasStaleMediaItems) {
            mediaItemCollection = viewContent.mediaItems;
        } else {
            hasStaleMediaItems = false;
            mediaItemCollection = queryMediaItems();

            // the first item of a re-sorted tag becomes its cover
            if (viewDescriptor.collectionType == CollectionType.TAG && viewDescriptor.sortingChanged) {
                final Tag tag = tagDao.getTagById(viewDescriptor.getTag().getObjectId());
                tag.setCustomCoverId(mediaItemCollection.getMediaItems().get(0).getObjectId());
                tagDao.save(tag, true);
                viewDescriptor.sortingChanged = false;
            }
        }

        final List<MediaItem> mediaItems = mediaItemCollection.getMediaItems();
        // In a camera or everything collection, an empty result while showing a single item means
        // that item is gone. The item is cleared and a collection view is queued instead. Other
        // collection types carry on and lay out an empty list.
        if (mediaItems.isEmpty()
                && (viewDescriptor.mediaProperty == CommonMediaProperty.CAMERA
                        || viewDescriptor.collectionType == CollectionType.EVERYTHING)
                && viewDescriptor.mediaItem != null) {
            // the single view item is gone, so go back to the collection
            viewDescriptor.mediaItem = null;
            viewDescriptor.mediaItemType = null;
            navigateTo(viewDescriptor);
            return;
        }

        // Locked together with onPause and checked again, because onPause may have emptied the
        // area since the first check.
        synchronized (clientArea) {
            if (clientArea.isEmpty()) {
                return;
            }

            final DrawableItemList drawableItems = createDrawableItemList(mediaItemCollection, skipTimelineModelUpdate);
            final Layout layout = createLayout(drawableItems, null, true);

            if (!mediaItems.isEmpty()) {
                // A pending saved state takes precedence over the descriptor's item. It restores
                // the position and focused index, and is then consumed.
                final LayoutState savedLayoutState = layoutState;
                if (savedLayoutState != null) {
                    savedLayoutState.restore(layout, mediaItemCollection, clientArea, drawableItems);
                    viewDescriptor.focusedMediaItemIndex = savedLayoutState.getFocusedIndex();
                    layoutState = null;
                } else if (viewDescriptor.mediaItem != null) {
                    // lay out around the media item of the view descriptor
                    boolean found = false;
                    int index = 0;
                    for (final MediaItem mediaItem : mediaItems) {
                        if (mediaItem.getObjectId().equals(viewDescriptor.mediaItem)) {
                            layout.layout(drawableItems.collectionToLayoutIndex(index));
                            viewDescriptor.focusedMediaItemIndex = index;
                            found = true;
                            break;
                        }
                        index++;
                    }

                    // If the item is missing, the focused index is clamped to the last item. For
                    // example, index 12 with 10 items becomes 9.
                    if (!found) {
                        // keep the focused index within the collection
                        final int lastIndex = mediaItems.size() - 1;
                        if (lastIndex >= 0) {
                            if (viewDescriptor.focusedMediaItemIndex > lastIndex) {
                                viewDescriptor.focusedMediaItemIndex = lastIndex;
                            }
                            layout.layout(drawableItems.collectionToLayoutIndex(viewDescriptor.focusedMediaItemIndex));
                        }
                    }
                } else {
                    // With no saved state and no single item, the layout uses its default
                    // position.
                    layout.layout();
                }
            } else {
                layout.layout();
            }

            // Stored for the scroll listener, which ignores indices outside this size.
            viewDescriptor.collectionSize = mediaItemCollection.getMediaItems().size();
            // A new controller is built for every refresh and installed with the new content.
            updateViewContent(mediaItemCollection, drawableItems, layout, createController(layout));
        }
    }

    /**
     * Returns the Tag in the view descriptor. If there is no Tag a null value is returned.
     *
     * @return
     */
    public final Tag getViewDescriptorTag() {
        return viewDescriptor.tag;
    }

    /**
     * The ordinary lane of the looper, for code in this package.
     */
    final void queueEvent(final Runnable runnable) {
        looper.queueEvent(runnable);
    }

    /**
     * Return the ViewContent.
     *
     * @return
     */
    final ViewContent getViewContent() {
        return viewContent;
    }

    /**
     * Request a layout state reset.
     */
    public final void requestLayoutReset() {
        looper.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Discards the pending state and resets the shared layout thread before forcing a
                // re-query.
                layoutState = null;
                layoutThread.reset();
                refreshMediaItems(false, false);
            }
        });
    }

    /**
     * Save the current layout state.
     */
    final void saveLayoutState() {
        // an existing layout state is kept, so the oldest one is not overwritten
        final LayoutState temp = createSaveLayoutState();
        // The new snapshot is built even when it is then thrown away. For example, if
        // onSizeChanged saves a state and an observer fires before the refresh consumes it, the
        // observer's call keeps the first state.
        if (layoutState == null && temp != null) {
            layoutState = temp;
        }
    }

    /**
     * @return The layout state of the current view content, or null if it could not be saved.
     */
    private LayoutState createSaveLayoutState() {
        final ViewContent viewContentObj = viewContent;
        if (viewContentObj != null) {
            final LayoutState res = new LayoutState();
            // Null is also returned when the layout state reports that it could not save.
            if (res.save(viewContentObj.layout, clientArea, viewContentObj.mediaItems.getMediaItems(), viewContentObj.drawableItems))
                return res;
        }
        return null;
    }

    /**
     * @param mediaItemCollection
     * @param drawableItems
     * @param layout
     * @param controller
     */
    final void updateViewContent(final MediaItemCollection mediaItemCollection, final DrawableItemList drawableItems,
            final Layout layout, final Controller controller) {
        // Full screen carries over from the old content to the new one.
        final boolean wasFullScreen = viewContent != null && viewContent.fullScreenEnabled;

        DebugAssert.assertTrue(ViewManagerLooper.inLooperThread());

        if (viewContent != null) {
            // When a refresh reuses the same list, it is neither hidden nor discarded. Otherwise
            // the old drawables are released before the new content exists.
            if (viewContent.drawableItems != drawableItems) { // drawableItems might not change
                viewContent.onHide();
                viewContent.drawableItems.discardAll();
            }
        }

        viewContent = new ViewContent(mediaItemCollection, drawableItems, layout, controller, viewContentProfiler);
        viewContent.fullScreenEnabled = wasFullScreen;
        // Selection drawing follows the new list; setMultiSelectManager must have been called
        // before the first update.
        multiSelectManager.drawableList = viewContent.drawableItems;

        // The cloud indicator is shown in every non-tag view, and in tag views whose tag has the
        // CLOUD property.
        final boolean enableCloudIndicator = (viewDescriptor.collectionType != CollectionType.TAG)
                || (viewDescriptor.collectionType == CollectionType.TAG && viewDescriptor.getTag().hasProperty(
                        TagProperty.CLOUD));

        // The virtual view manager follows the new layout with its visible range reset to empty.
        virtualManager.layout = layout;
        virtualManager.setVisibleRange(0, 0, null);

        // The accessibility context is built on the looper and applied on the UI thread.
        initializeAccessibilityContext();

        // notify the galleryRenderer so it can draw
        galleryRenderer.setDrawableList(viewContent.drawableItems);

        galleryRenderer.enableNetworkIndicator(enableCloudIndicator);

        // notify listeners
        notificationManager.notifyViewStateChange(viewDescriptor, true);
        // A single-view update also reports focus gained for the shown item.
        if (viewDescriptor.mediaItem != null) {
            notificationManager.notifyFocusGained(viewDescriptor);
        }

        // if whisperPlayMode is enabled set layout as shrunk.
        final DrawableItemList list = viewContent.drawableItems;
        if (whisperPlayModeEnabled) {
            if (viewContent != null) {
                // In landscape, the list is scaled so that a bottom panel fits. For example, with
                // height 1000 and panel height 200, scaleY is 0.8, scaleX is 0.8 and paddingX is
                // 200 / 0.8 = 250. In portrait, the panel height is passed with no scaling.
                if (clientArea.width() > clientArea.height()) {
                    // In landscape.
                    final float panelHeight = config.getWhisperPlayPanelHeight();
                    final float screenHeight = clientArea.height();
                    final float scaleY = (screenHeight - panelHeight * 1f) / screenHeight;
                    final float scaleX = scaleY;
                    final float paddingX = panelHeight * (1 / scaleX);
                    list.shrink(paddingX, scaleX, scaleY);
                } else {
                    // In portrait.
                    list.shrink(config.getWhisperPlayPanelHeight(), 1.0f, 1.0f);
                }

            }
        } else {
            // With whisper play mode off, the filter is reset and the list is shrunk by nothing at
            // scale 1.
            mediaFilter = new MediaFilter();
            list.shrink(0f, 1f, 1f);
        }

        // Resumes the polling that navigateTo(HitTestResult) and the zoom back path pause before
        // their transitions.
        looper.resumePolling();

        // Double tap is off for GRID and MOSAIC layouts and on for every other layout type.
        if (layout.getType() == LayoutType.GRID || layout.getType() == LayoutType.MOSAIC) {
            touchMachine.setEnableDoubleTap(false);
        } else {
            touchMachine.setEnableDoubleTap(true);
        }

        viewContent.onShow();
    }

    /**
     * Called for each new content and when the view attaches. The context captures the title,
     * layout, items and focused index on this thread, and helper.set is posted to the UI thread.
     */
    private void initializeAccessibilityContext() {
        if (galleryAccessibilityHelper != null && viewContent != null) {
            final GalleryAccessibilityContext galleryAccessibilityContext = new GalleryAccessibilityContext();
            galleryAccessibilityContext.tagName = ViewNameFactory.getTitle(viewDescriptor, activity);
            galleryAccessibilityContext.layout = viewContent.layout;
            galleryAccessibilityContext.items = viewContent.drawableItems;
            galleryAccessibilityContext.focusIndex = viewDescriptor.focusedMediaItemIndex;
            // Both single and zoom layouts count as showing one photo.
            galleryAccessibilityContext.isSinglePhoto = viewContent.layout instanceof SingleLayout
                    || viewContent.layout instanceof ZoomLayout;
            galleryAccessibilityHelper.postToUiThread(new Runnable() {

                @Override
                public void run() {
                    galleryAccessibilityHelper.set(galleryAccessibilityContext);
                }
            });
        }
    }

    /**
     * @param viewDescriptor
     */
    private void registerObservers(final ViewDescriptor viewDescriptor) {
        // One observer is registered per collection type, two for TAG, and none for
        // CUSTOM_DATA_SET. unregisterObservers mirrors these cases, reading the same descriptor
        // fields.
        switch (viewDescriptor.collectionType) {
            case MEDIA_PROPERTY: {
                mediaItemDao.registerObserverByProperty(propertyMediaItemsObserver, viewDescriptor.mediaProperty);
            }
            break;

            case MEDIA_TYPE: {
                mediaItemDao.registerObserverByMediaType(mediaTypeMediaItemsObserver, viewDescriptor.mediaType);
            }
            break;

            case TAG: {
                mediaItemDao.registerObserverByTag(tagMediaItemsObserver, viewDescriptor.getTag());
                tagDao.registerObserver(tagTagObserver, viewDescriptor.getTag());
            }
            break;

            case EVERYTHING: {
                mediaItemDao.registerAllItemsObserver(allMediaItemsObserver);
            }
            break;

            case CUSTOM_DATA_SET: {
                // NA
            }
            break;
        }
    }

    final MediaItemCollection queryMediaItems() {
        // Runs on the looper. The timer is removed in the finally block even if the query throws,
        // but it is only stopped when the query succeeds.
        DebugAssert.assertTrue(ViewManagerLooper.inLooperThread());

        final Timer queryMediaItemsTimer = profiler.newTimer(MetricEvent.QueryMediaItems);
        final MediaItemCollection mediaItemCollection;
        try {
            queryMediaItemsTimer.start();

            MediaFilter finalMediaFilter  = mediaFilter;
            // Local-only views build a fresh filter that keeps the media type filter but uses
            // HAS_LOCAL as its source. Any other part of the current filter, such as whisper play
            // mode's HAS_CLOUD, is dropped.
            if (viewDescriptor.localOnly) {
                // In "local" mode, keep the media type filter of the current media filter.
                finalMediaFilter = new MediaFilter();
                // Set the provided media type as defined by the input MediaFilter
                finalMediaFilter.setMediaTypeFilter(mediaFilter.getMediaTypeFilter());
                // Set our localOnly data source filter
                finalMediaFilter.setDataSourceFilter(new DataSourceFilter(DataSource.HAS_LOCAL));
            }

            // Set the media item sort type to be used in viewDescriptorQuery below
            viewDescriptor.setMediaItemSortType(sortTypeDao.getSortTypeById(getKeyForViewDescriptor(viewDescriptor)));

            // Query the DAO for the data set we need
            mediaItemCollection = viewDescriptorQuery.getMediaItemCollection(viewDescriptor, mediaItemDao, photosDemoManager, finalMediaFilter);
            queryMediaItemsTimer.stop();
        } finally {
            queryMediaItemsTimer.remove();
        }
        // Each query registers the observers for the descriptor it used, so their callbacks can
        // trigger the next refresh.
        registerObservers(viewDescriptor);
        return mediaItemCollection;
    }

    private String getKeyForViewDescriptor(ViewDescriptor viewDescriptor) {
        String key;

        // Property views, type views and everything views use fixed keys, and tag views use the
        // tag's object id. Other types, such as CUSTOM_DATA_SET, fall to the default key.
        switch (viewDescriptor.collectionType) {
            case MEDIA_PROPERTY: {
                key = "camera_roll";
                break;
            }

            case MEDIA_TYPE: {
                key = "video";
                break;
            }

            case TAG: {
                key = viewDescriptor.getTag().getObjectId().toString();
                break;
            }

            case EVERYTHING: {
                key = "all";
                break;
            }

            default:
                key = "";
            break;
        }

        return key;
    }

    /**
     * Create the drawable list.
     *
     * @return The drawable list
     */
    public DrawableItemList createDrawableItemList(MediaItemCollection cleansedMediaItems, boolean skipTimlineModelUpdate) {
        // Runs on the looper. hasTimeline chooses between a timeline list and a plain media item
        // list, and both get the same client area, overlay factory, drawable factory and selection
        // manager.
        DebugAssert.assertTrue(ViewManagerLooper.inLooperThread());

        DrawableItemList drawableItems = null;
        // Timeline view
        if (hasTimeline()) {
            drawableItems = new TimelineDrawableList(cleansedMediaItems, dividerTextureFactory);
            final TimelineDrawableList timelineDrawableItems = (TimelineDrawableList)drawableItems;
            // Observer refreshes pass true, because they already asked the model for the timeline
            // in updateTimelineModel.
            if (!skipTimlineModelUpdate) {
                // update timeline model, replacing any pending update request.
                final TimelineQuery timelineQuery = cleansedMediaItems.getTimelineQuery();
                final TimelineModel.ChangeListener[] listeners = {timelineDrawableItems, timelineNavigator};
                // Any pending request is cancelled. The new request notifies both the drawable
                // list and the timeline navigator, and it is attached to the list.
                timelineModel.lastUpdateRequest.cancel();
                timelineModel.lastUpdateRequest = timelineModel.new QueryRequest(timelineQuery, listeners);
                timelineDrawableItems.setTimelineUpdateRequest(timelineModel.lastUpdateRequest);
            }
            // The cache is tried first. A non-empty collection without a cached timeline fetches
            // it with get, and an empty collection always gets null.
            List<TimelineEntry> timelineFromCache = timelineModel.getCached(cleansedMediaItems.getTimelineQuery());
            if (timelineFromCache == null   && cleansedMediaItems.getMediaItems().size() != 0) {
                timelineFromCache = timelineModel.get(cleansedMediaItems.getTimelineQuery());
            } else if (cleansedMediaItems.getMediaItems().size() == 0) {
                // An empty view has no timeline.
                timelineFromCache = null;
            }

            timelineDrawableItems.initTimelineModelData(timelineFromCache);

            // notify timeline navigator here.
            timelineNavigator.onTimelineChanged(timelineFromCache);
        } else {
            // Media item view
            drawableItems = new MediaItemDrawableList(cleansedMediaItems);

            // Shadows are only turned on in single view and only when the config enables them for
            // SINGLE layouts.
            if(this.isInSingleView() && this.config.isShadowEnabled(LayoutType.SINGLE)) {
                drawableItems.setShadowsEnabled();
            }
        }

        // Set common drawable list props
        {
            // client area
            drawableItems.setClientRect(clientArea);
            drawableItems.setOverlayFactory(config.getOverlayFactory(viewDescriptor));
            drawableItems.setMediaItemDrawableFactory(mediaItemDrawableFactory);
            drawableItems.setMultiSelectManager(multiSelectManager);
        }
        return drawableItems;
    }

    /**
     * The base class has no timeline; subclasses override this to switch on timeline lists and the
     * timeline calls that depend on them.
     */
    public boolean hasTimeline() {
        return false;
    }

    /**
     * Create layout of a specified type.
     *
     * @param items
     * @param hitTestResult
     * @return layout instance of corresponding type.
     */
    final Layout createLayout(final DrawableItemList items, final HitTestResult hitTestResult, boolean goToSingle) {
        // With a single-view item and a configured single layout, refreshMediaItems (goToSingle
        // true) always gets a single layout. Transitions (false) get a zoom layout when the
        // current layout is SINGLE and a single layout otherwise. Without a single-view item, the
        // config's default layout is used.
        DebugAssert.assertTrue(ViewManagerLooper.inLooperThread());

        Layout layout = null;
        if (viewDescriptor.mediaItem != null && config.hasSingleLayout()) {
            if (goToSingle) {
                layout = config.getSingleLayout();
            } else {
                // determine if the existing layout is of the correct type
                if (viewContent != null && viewContent.layout != null
                        && viewContent.layout.getType() == LayoutType.SINGLE) {
                    layout = config.getZoomLayout((SingleLayout)viewContent.layout, hitTestResult);
                } else {
                    layout = config.getSingleLayout();
                }
            }
        } else {
            layout = config.getLayout();
        }

        // layout items
        layout.setLayoutItems(items);

        // view rect is the whole client area
        final RectF viewRect = new RectF(clientArea);
        // The view rect covers the whole client area.
        layout.setViewRect(viewRect);

        // usable client area
        viewRect.top += config.getTopOffset(whisperPlayModeEnabled);
        // The client rect is the view rect with its top moved down by the configured offset, which
        // depends on whisper play mode.
        layout.setClientRect(viewRect);

        // global layout thread
        layout.setLayoutThread(layoutThread);
        // init is called only after the items, rectangles and layout thread are set.
        layout.init();

        return layout;
    }

    /**
     * Create a new controller.
     *
     * @param layout The current layout
     * @return A new controller
     */
    final Controller createController(final Layout layout) {
        final CollectionType collectionType = viewDescriptor.collectionType;
        final CollectionType dataSetType = CollectionType.CUSTOM_DATA_SET;
        // The config picks the controller for the layout. The scroll listener attached here feeds
        // scroll and focus changes back into the descriptor and the notifications.
        final Controller controller = config.getController(layout);
        controller.setScrollListener(scrollListener);
        controller.setLayout(layout);
        return controller;
    }

    private void unregisterObservers() {
        // Reads the current descriptor, so it must run before the descriptor is replaced, as
        // navigateTo does.
        switch (viewDescriptor.collectionType) {
            case MEDIA_PROPERTY: {
                mediaItemDao.unregisterObserver(propertyMediaItemsObserver, viewDescriptor.mediaProperty);
            }
            break;

            case MEDIA_TYPE: {
                mediaItemDao.unregisterObserver(mediaTypeMediaItemsObserver, viewDescriptor.mediaType);
            }
            break;

            case TAG: {
                mediaItemDao.unregisterObserver(tagMediaItemsObserver, viewDescriptor.getTag());
                tagDao.unregisterObserver(tagTagObserver, viewDescriptor.getTag());
            }
            break;

            case EVERYTHING: {
                mediaItemDao.unregisterObserver(allMediaItemsObserver);
            }
            break;

            case CUSTOM_DATA_SET: {
                // NA
            }
            break;
        }
    }

    public final void gotoIndex(final int index) {
        // Acts only when a paged layout shows a timeline list; otherwise the call does nothing.
        if (viewContent.layout instanceof PagedLayout && viewContent.drawableItems instanceof TimelineDrawableList) {
            final TimelineTransition transition = new TimelineTransition((TimelineDrawableList)viewContent.drawableItems,
                    (PagedLayout)viewContent.layout);

            final Runnable throttleRunnable = new Runnable() {
                @Override
                public void run() {
                    // target the item before the collection index, if there is one
                    int layoutIndex = transition.drawableItemList.collectionToLayoutIndex(index);
                    if (layoutIndex > 0) {
                        layoutIndex--;
                    }
                    // The divider is selected by the collection index passed in, not by the
                    // adjusted layout index.
                    transition.drawableItemList.setSelectedDivider(index);

                    // If the paged layout has already computed the target, the view scrolls there
                    // from the current translation. Otherwise it fades out, lays out at the
                    // target, and fades back in through the list's commit callback.
                    if (transition.pagedLayout.hasIndexComputed(layoutIndex)) {
                        // scroll to the already computed item
                        final PointF to = transition.pagedLayout.calculateItemOffset(
                                transition.drawableItemList.getItem(layoutIndex), 0.0f);
                        final PointF from = new PointF();
                        transition.pagedLayout.getTranslation(from);
                        transition.new ScrollAnimation(from, to).start();
                    } else {
                        // fade out, lay out at the target and fade in once committed
                        new TimelineTransition.FadeOutTimelineAnimation(transition.drawableItemList, (byte) 0).start();
                        transition.drawableItemList.addOnCommitCallback(
                                transition.new FadeInTimelineAnimation(transition.drawableItemList, (byte) 0));
                        transition.pagedLayout.layout(layoutIndex, 0.0f);
                    }
                }

                @Override
                public String toString() {
                    return "TimelineTransition: " + index;
                }
            };

            // Wrapped by the throttling factory before being queued, so rapid calls are collapsed;
            // toString labels the task with its index.
            looper.queueEvent(timelineThrottleableTaskFactory.createThrottleableTask(throttleRunnable));
        }
    }

    public final void onViewAttached() {
        // Sends the accessibility context again now that a view exists to receive it.
        initializeAccessibilityContext();
    }

    /**
     * Used by navigateUp and by the tag observer to leave a tag collection for the view of a tag
     * type.
     */
    public abstract void navigateTo(TagType tagType);

    // Request the timeline for the current media items.
    private void updateTimelineModel() {
        // update timeline model.
        if (this.viewContent != null) {
            // Called directly in each media-item observer callback, before any looper work is
            // queued; its result is not used here.
            MediaItemCollection mediaItems = this.viewContent.mediaItems;
            timelineModel.get(mediaItems.getTimelineQuery());
        }
    }

    // *****************************************************************************************************************
    // Observers
    // *****************************************************************************************************************

    private final MediaPropertyObserver propertyMediaItemsObserver = new MediaPropertyObserver() {
        @Override
        public void onMediaItemCollectionChanged(final MediaProperty property, MediaItemDaoChangeList changeList) {
            updateTimelineModel();

            // The queued runnable checks again that the descriptor still shows this property,
            // because a navigation may have replaced it. It then saves the position and re-queries
            // without another timeline update.
            looper.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (viewDescriptor.mediaProperty == property) {
                        saveLayoutState();
                        refreshMediaItems(false, true);
                    }
                }
            });
        }
    };

    private final MediaTypeObserver mediaTypeMediaItemsObserver = new MediaTypeObserver() {
        @Override
        public void onMediaItemCollectionChanged(final MediaType mediaType) {
            updateTimelineModel();

            looper.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Same pattern as the property observer, matched on media type.
                    if (viewDescriptor.mediaType == mediaType) {
                        saveLayoutState();
                        refreshMediaItems(false, true);
                    }
                }
            });
        }
    };

    private final MediaTagObserver tagMediaItemsObserver = new MediaTagObserver() {
        @Override
        public void onMediaItemCollectionChanged(final Tag tag) {
            updateTimelineModel();

            looper.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Tags are compared by object id. getTag returns null outside tag views, and
                    // then nothing is refreshed.
                    final Tag viewDescriptorTag = viewDescriptor.getTag();
                    if (viewDescriptorTag != null) {
                        if (viewDescriptorTag.getObjectId().equals(tag.getObjectId())) {
                            saveLayoutState();
                            refreshMediaItems(false, true);
                        }
                    }
                }
            });
        }
    };

    private final AllMediaItemsObserver allMediaItemsObserver = new AllMediaItemsObserver() {
        @Override
        public void onMediaItemCollectionChanged(final ChangeList<MediaItem> allMediaItems) {
            updateTimelineModel();

            looper.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Everything views and every single view refresh, since a single-view item can
                    // belong to any collection.
                    boolean shouldUpdate = viewDescriptor.collectionType == CollectionType.EVERYTHING
                            || viewDescriptor.mediaItem != null;

                    // handle single view and the item might be nested in other tag.
                    if (viewDescriptor.mediaItem != null) {
                        // If the shown item can no longer be found by its id and exactly one item
                        // was modified, that item is taken to be the same item under a new id.
                        // With two modified items, no remapping happens.
                        final MediaItem current = mediaItemDao.getItemById(viewDescriptor.mediaItem);
                        if (current == null) {
                            // Check if the new item matches the savedViewDescriptor.mediaItem
                            final Set<MediaItem> changeList = allMediaItems.getChangeListForType(ChangeType.MODIFIED);
                            if (changeList.size() == 1) {
                                final MediaItem newItem = changeList.iterator().next();
                                // Item has changed ID. Update the saved media item ID.
                                viewDescriptor.mediaItem = newItem.getObjectId();
                                viewDescriptor.mediaItemType = newItem.getType();
                                // Treat this as a media type change.
                                mediaTypeMediaItemsObserver.onMediaItemCollectionChanged(newItem.getType());
                            }
                        }
                    }

                    if (shouldUpdate) {
                        saveLayoutState();
                        refreshMediaItems(false, true);
                    }
                }
            });
        }
    };

    private final TagTagObserver tagTagObserver = new TagTagObserver() {
        @Override
        public void onTagChanged(final Tag tag) {
            looper.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Only true in a TAG view whose tag has the changed tag's id.
                    boolean isTagNestedInSingleView = false;
                    Tag savedViewDescriptorTag = viewDescriptor.getTag();

                    if (viewDescriptor.collectionType == ViewDescriptor.CollectionType.TAG
                            && savedViewDescriptorTag != null
                            && savedViewDescriptorTag.getObjectId().equals(tag.getObjectId())) {
                        isTagNestedInSingleView = true;
                    }
                    if (isTagNestedInSingleView) {
                        // check if the tag of the current view has been removed
                        final TagType tagType = savedViewDescriptorTag.getType();
                        // While the tag still exists, a change to it causes nothing here.
                        if (tagDao.getTagById(savedViewDescriptorTag.getObjectId()) == null) {
                            viewDescriptor.mediaItem = null;
                            viewDescriptor.mediaItemType = null;
                            // go to the view of the removed tag's type.
                            navigateTo(tagType);
                        }
                    }
                }
            });
        }
    };

    /**
     * Set in the constructor and used by queryMediaItems to turn a descriptor and filter into a
     * media collection.
     */
    private ViewDescriptorQuery viewDescriptorQuery;

    private enum MetricEvent {
        QueryMediaItems
    }

    // view content kept in onPause() for reuse
    private ViewContent savedViewContent;

    // Exit full screen when the navigation or status bar becomes visible.
    private View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int vis) {
            // Reacts only in full screen. Full screen is left only when neither HIDE_NAVIGATION
            // nor FULLSCREEN is set in the flags; for example, flags holding just HIDE_NAVIGATION
            // keep full screen.
            if (viewContent != null && viewContent.fullScreenEnabled) {
                // We only care about visibility of the nav and status bar.
                if ((vis & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0) {
                    // Is showing status or navigate bar, exit full screen mode.
                    exitFullScreen();
                }
            }
        }
    };

    /**
     * Listener for view scroll events
     */
    private final ScrollListener scrollListener = new ScrollListener() {

        @Override
        public void onScrollEvent(final ScrollDirection direction, final float scrollX, final float scrollY,
                final float transX, final float transY, final float scaleX, final float scaleY) {
            // Scroll values are forwarded to the listeners unchanged.
            notificationManager.notifyScroll(direction, scrollX, scrollY, transX, transY, scaleX, scaleY);
        }

        private void updateViewDescriptorFocus(final int index) {
            final ViewDescriptor vd = ViewManager.this.viewDescriptor;
            // The index is a layout index and must lie within the collection size stored by the
            // last refresh or navigation. The descriptor is only changed in single view, and the
            // index is mapped to the nearest collection index before the item is read.
            boolean safeIndex = index >= 0 && index < vd.collectionSize ? true : false;
            if (safeIndex && vd.mediaItem != null && ViewManager.this.viewContent != null) {

                vd.focusedMediaItemIndex = viewContent.drawableItems.getNearestCollectionIndex(index);

                final MediaItem mediaItem = viewContent.mediaItems.getMediaItems().get(vd.focusedMediaItemIndex);

                vd.mediaItem = mediaItem.getObjectId();
                vd.mediaItemType = mediaItem.getType();
            }
        }

        @Override
        public void onFocusLost(final int lastIndex) {
            // The descriptor is updated before listeners are told, so they receive the item that
            // had focus.
            updateViewDescriptorFocus(lastIndex);

            notificationManager.notifyFocusLost(ViewManager.this.viewDescriptor);
        }

        @Override
        public void onFocusGained(final int focusedIndex) {
            updateViewDescriptorFocus(focusedIndex);

            // As with focus loss, listeners receive the descriptor after it points at the newly
            // focused item.
            notificationManager.notifyFocusGained(ViewManager.this.viewDescriptor);
        }
    };
}
