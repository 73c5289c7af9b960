/*
 * Navigation calls change the state stack under the instance lock, then call show. show builds a
 * layout for the top state either on the caller's thread or on the single loader thread. load
 * reads the items, creates and positions the layout, and installs it in the renderer only if that
 * state is still on top; it then notifies the listeners. Fields shared between threads are guarded
 * by synchronized on this, while the layout, surface view and load count are volatile so that
 * readers take them without locking. A layout appears only after setClientArea and a state have
 * been set.
 */
package com.amazon.photos.display.state;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.GLView;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.configuration.AbstractConfiguration;
import com.amazon.photos.display.controller.AbstractController;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.gl.GLRenderer;
import com.amazon.photos.layout.AbstractLayout;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.layout.LayoutFactory;
import com.amazon.photos.layout.LayoutSort;
import com.amazon.photos.metadata.DatabaseObserver;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.CursorModel;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.service.sync.ChangeList;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the photo view's state: the stack of states the user navigated through (album covers,
 * an album's photos, a single photo, a zoomed photo), the data source shown, the selection and
 * full screen mode. It lays out the current state's items with the {@link LayoutFactory}, hands
 * the layout to the renderer, and tells its listeners of each change. The controller of the
 * current view mode turns touches into its calls.
 *
 * Laying out reads the metadata database; a blocking call does it on the caller's thread,
 * otherwise it runs on a loader thread while {@link #isNavigationActive()}.
 */
public class StateManager implements DatabaseObserver {

    private static final String TAG = "StateManager";

    @NonNull
    private final GLRenderer renderer;
    @NonNull
    private final LayoutFactory layoutFactory;
    /**
     * A single thread, so non-blocking loads run one after another in the order show submitted
     * them.
     */
    @NonNull
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    /** The states navigated through; the current one is last. */
    private final Deque<ViewState> stateStack = new ArrayDeque<>();
    /**
     * Copy-on-write, so the loops that notify listeners run without the lock while listeners are
     * added or removed; adding one listener twice keeps one entry.
     */
    private final Set<StateChangeListener> listeners = new CopyOnWriteArraySet<>();
    /** The selected items by id, in the order they were selected. */
    private final Map<ObjectID, Metadata> selection = new LinkedHashMap<>();

    /**
     * Replaced only by setInitialState, which every data source switch goes through.
     */
    @NonNull
    private DataSource dataSource = DataSource.CLOUD;
    @CheckForNull
    private AbstractConfiguration configuration;
    /**
     * Empty until initStateManager, so getCurrentController returns null before then; the map is
     * kept as passed, not copied.
     */
    @NonNull
    private Map<ViewMode, AbstractController> controllers = Collections.emptyMap();
    /**
     * Volatile so that requestRender can read it from any thread without taking the lock.
     */
    @CheckForNull
    private volatile GLView surfaceView;
    /**
     * Null until setClientArea; while it is null, load returns without building a layout, so no
     * state appears.
     */
    @CheckForNull
    private RectF clientArea;
    /**
     * Written only under the lock, in load and shutdown, but volatile so that scrolling, hit tests
     * and the zoom controller read the latest reference without locking.
     */
    @CheckForNull
    private volatile AbstractLayout<? extends Metadata, ? extends GLDrawable> layout;
    /** The photos of an external preview, shown instead of an album's. */
    @CheckForNull
    private List<Photo> previewPhotos;
    /**
     * Read by loadItems only for the album cover and album list views.
     */
    @NonNull
    private LayoutSort albumCoverViewSortOrder = LayoutSort.NAME_ASC;
    private boolean superFullScreenMode;
    /**
     * Counts non-blocking loads that were submitted but have not finished; changed under the lock
     * and read without it by isNavigationActive.
     */
    private volatile int pendingLoads;

    public StateManager(@NonNull final GLRenderer renderer, @NonNull final LayoutFactory layoutFactory) {
        this.renderer = renderer;
        this.layoutFactory = layoutFactory;
    }

    // ---- set up -----------------------------------------------------------------------------

    /**
     * Takes the map of controllers by view mode that the configuration fills.
     */
    public synchronized void initStateManager(@NonNull final Map<ViewMode, AbstractController> controllers) {
        this.controllers = controllers;
    }

    @NonNull
    public synchronized Map<ViewMode, AbstractController> getControllers() {
        return controllers;
    }

    /**
     * @return the controller of the current view mode, or null if the configuration has none.
     */
    @CheckForNull
    public synchronized AbstractController getCurrentController() {
        // With an empty stack, getCurrentState yields a default state, so this looks up that
        // state's view mode rather than failing.
        return controllers.get(getCurrentState().getViewMode());
    }

    public synchronized void setConfiguration(@NonNull final AbstractConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized AbstractConfiguration getConfiguration() {
        return configuration;
    }

    public void setSurfaceView(@NonNull final GLView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Asks the view for a frame.
     */
    public void requestRender() {
        final GLView view = surfaceView;
        if (view != null) {
            view.requestRender();
        }
    }

    /**
     * @return whether a configuration set a state to show.
     */
    public synchronized boolean isInitialized() {
        return configuration != null && !stateStack.isEmpty();
    }

    /**
     * Takes the view's area, in which the layouts place their items.
     */
    public synchronized void setClientArea(@NonNull final RectF clientArea) {
        // Copied so that later changes to the caller's rect do not reach layouts built from this
        // one.
        this.clientArea = new RectF(clientArea);
    }

    /**
     * The view has its size: lays out the current state.
     */
    public void onInitialSetup() {
        // Blocking and focused, so the layout with the state's focused item in view is installed
        // before this returns.
        if (isInitialized()) {
            show(true, true);
        }
        // Listeners hear of the setup even when no state was set and nothing was laid out.
        for (final StateChangeListener listener : listeners) {
            listener.onSetup();
        }
    }

    /**
     * The view turned: lays out the current state again, keeping the focused item in view.
     */
    public void onRotation() {
        if (isInitialized()) {
            show(true, true);
        }
        for (final StateChangeListener listener : listeners) {
            listener.onDeviceRotation();
        }
    }

    /**
     * The activity pauses: the renderer lets go of the layout, which the next start lays out
     * again.
     */
    public synchronized void shutdown() {
        // Full screen is dropped, and the layout reference is cleared both here and in the
        // renderer; the state stack stays for the next show.
        superFullScreenMode = false;
        layout = null;
        renderer.setLayout(null);
    }

    // ---- states -----------------------------------------------------------------------------

    /**
     * @return the state shown, or the album covers' state when none was set.
     */
    @NonNull
    public synchronized ViewState getCurrentState() {
        final ViewState state = stateStack.peekLast();
        // A fresh default state is returned on each call while the stack is empty, so changes made
        // to it are not kept.
        return state != null ? state : new ViewState();
    }

    /**
     * @return the state below the current one, or null.
     */
    @CheckForNull
    public synchronized ViewState getPreviousState() {
        final Iterator<ViewState> states = stateStack.descendingIterator();
        if (states.hasNext()) {
            // The first step of the descending iterator is the current state and the second is the
            // one below it. With covers, album and single on the stack this returns album; with
            // one state it returns null.
            states.next();
        }
        return states.hasNext() ? states.next() : null;
    }

    /**
     * Drops the current state without showing the previous one; the first state stays.
     */
    public synchronized void popState() {
        if (stateStack.size() > 1) {
            stateStack.removeLast();
        }
    }

    public synchronized int getStateStackSize() {
        return stateStack.size();
    }

    public synchronized boolean stackContains(@NonNull final ViewMode viewMode) {
        for (final ViewState state : stateStack) {
            if (state.getViewMode() == viewMode) {
                return true;
            }
        }
        return false;
    }

    public synchronized void clearStateStack() {
        stateStack.clear();
        // Clearing the stack also clears the selection, so no item stays selected across a reset
        // or a data source switch.
        selection.clear();
    }

    /**
     * Goes back to the configuration's first state.
     */
    public void resetStateStack() {
        final AbstractConfiguration config = getConfiguration();
        if (config != null) {
            // resetState belongs to the configuration; with no configuration, the album covers of
            // the current data source are shown without blocking.
            config.resetState(false);
        } else {
            setInitialState(getDataSource(), false);
        }
    }

    /**
     * Shows the album covers of the data source.
     *
     * @param blocking whether to lay them out before returning
     */
    public void setInitialState(@NonNull final DataSource dataSource, final boolean blocking) {
        synchronized (this) {
            // The source, the preview and the stack change together under the lock. show runs
            // after the block, so a blocking load does not keep other threads out of the lock
            // while it reads the database.
            this.dataSource = dataSource;
            previewPhotos = null;
            clearStateStack();
            stateStack.addLast(new ViewState());
        }
        show(blocking, false);
    }

    /**
     * Shows the photos one at a time, from the one at the index, instead of an album.
     */
    public void externalPreviewMode(@NonNull final List<Photo> photos, final int index) {
        synchronized (this) {
            // Copied so that later changes to the caller's list do not alter the layout.
            previewPhotos = new ArrayList<>(photos);
            clearStateStack();
            final ViewState state = new ViewState(ViewMode.SINGLE_VIEW, ObjectID.getRoot());
            // An index outside the list sets no focused id, so load finds no focused item and
            // falls back to the state's page translation.
            if (index >= 0 && index < photos.size()) {
                state.setFocusedId(photos.get(index).getId(), AbstractLayout.ViewPosition.CENTER.getValue());
            }
            stateStack.addLast(state);
        }
        // Blocking and focused, so the chosen photo is laid out at the centre position before this
        // returns.
        show(true, true);
    }

    @NonNull
    public synchronized DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Shows the album covers of the other data source, unless the configuration shows one only.
     */
    public void switchDataSource(@NonNull final DataSource dataSource) {
        final AbstractConfiguration config = getConfiguration();
        // Nothing happens when the source is already shown or when the configuration uses a single
        // data source.
        if (dataSource != getDataSource() && (config == null || !config.singleDataSource())) {
            setInitialState(dataSource, false);
        }
    }

    /**
     * Sets the mode of the current state, such as picking or selecting photos to email or delete,
     * and clears the selection.
     */
    public void switchStateMode(@NonNull final ViewState.StateMode stateMode) {
        final ViewState state;
        synchronized (this) {
            state = getCurrentState();
            // The state is changed in place, so the layout is not rebuilt; the listeners and a new
            // frame pick up the mode.
            state.setStateMode(stateMode);
            selection.clear();
        }
        notifyListeners(state);
        requestRender();
    }

    // ---- navigation -------------------------------------------------------------------------

    /**
     * Opens the item that was hit: an album's photos from the album covers, a photo on its own
     * from an album, the zoomed photo from a single photo.
     *
     * @param onComplete run once the new state is shown; may be null
     */
    public void navigateForward(@NonNull final HitTestResult<GLDrawable> result, final boolean blocking,
            @CheckForNull final Runnable onComplete) {
        // Drawables without metadata, such as overlays, open nothing.
        if (!result.drawable.hasMetadata()) {
            return;
        }
        final Metadata metadata = result.drawable.getMetadata();
        final float center = AbstractLayout.ViewPosition.CENTER.getValue();
        synchronized (this) {
            final ViewState current = getCurrentState();
            final ViewState next;
            // A zoom view state, or a hit of the wrong type, falls through to a return with the
            // stack unchanged.
            switch (current.getViewMode()) {
            case ALBUM_COVER_VIEW:
            case ALBUM_LIST_VIEW:
                if (!(metadata instanceof Album)) {
                    return;
                }
                next = new ViewState(ViewMode.ALBUM_VIEW, metadata.getId());
                break;
            case ALBUM_VIEW:
                if (!(metadata instanceof Photo)) {
                    return;
                }
                next = new ViewState(ViewMode.SINGLE_VIEW, current.getAlbumId());
                next.setFocusedId(metadata.getId(), center);
                break;
            case SINGLE_VIEW:
                next = new ViewState(ViewMode.ZOOM_VIEW, current.getAlbumId());
                next.setFocusedId(metadata.getId(), center);
                break;
            default:
                return;
            }
            // Picker mode carries into the opened state, so picking continues in the album or
            // photo.
            if (current.getStateMode() == ViewState.StateMode.PICKER) {
                next.setStateMode(ViewState.StateMode.PICKER);
            }
            // The current state keeps its scroll position and the item opened. Coming back
            // therefore restores the scroll or, in the single view, refocuses that item.
            keepPosition(current);
            current.setFocusedId(metadata.getId(), center);
            current.setHitTestResult(result);
            stateStack.addLast(next);
        }
        // toFocus is true so the new state scrolls to the opened item; onComplete runs only once
        // that layout is installed.
        show(blocking, true, onComplete);
    }

    public synchronized boolean canNavigateBack() {
        return stateStack.size() > 1;
    }

    /**
     * Shows the previous state again.
     */
    public void navigateBackward() {
        navigateBackward(false);
    }

    /**
     * Shows the previous state again, laying it out before returning when blocking.
     */
    public void navigateBackward(final boolean blocking) {
        synchronized (this) {
            // The first state is never popped; with only one state this returns without laying
            // anything out.
            if (stateStack.size() <= 1) {
                return;
            }
            stateStack.removeLast();
            // The selection survives only when the state shown again is itself in selection mode.
            if (!getCurrentState().isInSelectionMode()) {
                selection.clear();
            }
        }
        // toFocus is false, so the previous state returns to the page translation kept by
        // keepPosition; single and zoom views are the exception, since load always focuses them.
        show(blocking, false);
    }

    /**
     * Shows the first state, the album covers.
     */
    public void navigateToRoot() {
        synchronized (this) {
            if (stateStack.size() <= 1) {
                return;
            }
            while (stateStack.size() > 1) {
                stateStack.removeLast();
            }
            // Unlike navigateBackward, this always clears the selection.
            selection.clear();
        }
        show(false, false);
    }

    /**
     * Goes back to the album whose photo is shown.
     */
    public void navigateToAlbumView() {
        synchronized (this) {
            // The loop below ends because an album view state is known to be on the stack; the
            // selection is left as it is.
            if (!stackContains(ViewMode.ALBUM_VIEW) || getCurrentState().getViewMode() == ViewMode.ALBUM_VIEW) {
                return;
            }
            while (getCurrentState().getViewMode() != ViewMode.ALBUM_VIEW) {
                stateStack.removeLast();
            }
        }
        show(false, false);
    }

    /**
     * @return whether a state is being laid out, during which the view ignores touches.
     */
    public boolean isNavigationActive() {
        // Only non-blocking loads count; a blocking load runs on the caller's thread and never
        // raises this.
        return pendingLoads > 0;
    }

    // ---- the current layout -----------------------------------------------------------------

    @CheckForNull
    public AbstractLayout<? extends Metadata, ? extends GLDrawable> getLayout() {
        return layout;
    }

    /**
     * Lays out the current state again from the database, in place.
     */
    public void refreshCurrentAlbum() {
        synchronized (this) {
            if (stateStack.isEmpty()) {
                return;
            }
            // The position is kept before laying out again, so the refreshed layout keeps its
            // scroll, except in the single and zoom views, which load refocuses.
            keepPosition(getCurrentState());
        }
        show(true, false);
    }

    /**
     * Scrolls the current layout.
     */
    public void scrollBy(final float dx, final float dy) {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> current = layout;
        // scrollBy reports whether the layout moved, and a frame is requested only then.
        if (current != null && current.scrollBy(dx, dy)) {
            requestRender();
        }
    }

    /**
     * @return the drawable of the current layout at the point of the screen, or null.
     */
    @CheckForNull
    @SuppressWarnings("unchecked")
    public HitTestResult<GLDrawable> hitTest(final float x, final float y) {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> current = layout;
        // The cast widens the layout's drawable type so that callers can pass the result to
        // navigateForward.
        return current == null ? null : (HitTestResult<GLDrawable>) current.hitTest(x, y);
    }

    /**
     * Brings the photo at the index of the current layout into focus, and tells the listeners.
     */
    public void setFocusedIndex(final int index) {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> current = layout;
        // An index outside the layout's drawables is ignored, with no render and no notification.
        if (current == null || index < 0 || index >= current.getDrawables().size()) {
            return;
        }
        final float center = AbstractLayout.ViewPosition.CENTER.getValue();
        current.focus(index, center);
        final GLDrawable drawable = current.getDrawables().get(index);
        final ViewState state = getCurrentState();
        // A drawable without metadata moves the layout's focus but leaves the state's focused id
        // unchanged, so a later single view relayout focuses the old item.
        if (drawable.hasMetadata()) {
            state.setFocusedId(drawable.getMetadata().getId(), center);
        }
        requestRender();
        for (final StateChangeListener listener : listeners) {
            listener.onFocussedPhotoIndexChanged(index, state);
        }
    }

    /**
     * @return the number of items in the current layout.
     */
    public int getTotalPhotos() {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> current = layout;
        return current == null ? 0 : current.getDrawables().size();
    }

    /**
     * @return the album of the current state, or null if it is gone.
     */
    @CheckForNull
    public Album getCurrentAlbum() {
        // A metadata database for the current data source is created on each call.
        return getMetadataDB().getAlbum(getCurrentState().getAlbumId());
    }

    /**
     * @return whether the current data source has no albums.
     */
    public boolean isEmpty() {
        final List<Album> albums = getMetadataDB().getSubAlbums(ObjectID.getRoot());
        final boolean empty = albums.isEmpty();
        // A cursor-backed list is closed once its emptiness is read.
        if (albums instanceof CursorModel) {
            ((CursorModel) albums).close();
        }
        return empty;
    }

    @NonNull
    public synchronized LayoutSort getAlbumCoverViewSortOrder() {
        return albumCoverViewSortOrder;
    }

    /**
     * Sorts the album covers anew.
     */
    public void changeSort(@NonNull final LayoutSort sortOrder) {
        final boolean showingCovers;
        synchronized (this) {
            albumCoverViewSortOrder = sortOrder;
            // The sort is kept even when the covers are not shown, so the next cover layout uses
            // it.
            showingCovers = !stateStack.isEmpty() && getCurrentState().getViewMode() == ViewMode.ALBUM_COVER_VIEW;
        }
        if (showingCovers) {
            show(false, false);
        }
    }

    // ---- selection and full screen ----------------------------------------------------------

    public synchronized boolean isSelected(@NonNull final Metadata metadata) {
        return selection.containsKey(metadata.getId());
    }

    public boolean isSelectionModeActive() {
        return getCurrentState().isInSelectionMode();
    }

    /**
     * Selects the item, or unselects it when it was selected, and tells the listeners.
     */
    public void toggleSelected(@NonNull final Metadata metadata) {
        synchronized (this) {
            // remove returns null for an item that was not selected, which is then added; toggling
            // A, B, A leaves only B.
            if (selection.remove(metadata.getId()) == null) {
                selection.put(metadata.getId(), metadata);
            }
        }
        requestRender();
        for (final StateChangeListener listener : listeners) {
            listener.onItemSelected();
        }
    }

    /**
     * @return the items the user chose: the photo shown in the single and zoom views, the
     *         selection otherwise.
     */
    @NonNull
    public Collection<Metadata> getSelectedPhotos() {
        final ViewMode viewMode = getCurrentState().getViewMode();
        // In the single and zoom views the answer is the focused drawable of the current layout,
        // at most one item, and the selection is ignored.
        if (viewMode == ViewMode.SINGLE_VIEW || viewMode == ViewMode.ZOOM_VIEW) {
            final AbstractLayout<? extends Metadata, ? extends GLDrawable> current = layout;
            final HitTestResult<? extends GLDrawable> focused = current == null ? null : current.getFocusedDrawable();
            final List<Metadata> shown = new ArrayList<>();
            if (focused != null && focused.drawable.hasMetadata()) {
                shown.add(focused.drawable.getMetadata());
            }
            return shown;
        }
        synchronized (this) {
            // A copy made under the lock, in selection order, so callers may iterate it while the
            // selection changes.
            return new ArrayList<>(selection.values());
        }
    }

    /**
     * Enters or leaves full screen, where the chrome hides; the album covers never go full
     * screen.
     *
     * @param notify whether to tell the listeners
     */
    public void setSuperFullScreenMode(final boolean fullScreen, final boolean notify) {
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> current = layout;
        // Entering full screen needs a layout that supports it; leaving is always allowed, even
        // with no layout.
        if (fullScreen && (current == null || !current.isFullScreenModeSupported())) {
            return;
        }
        synchronized (this) {
            // The flag is set even when notify is false; only the listeners are skipped.
            superFullScreenMode = fullScreen;
        }
        if (notify) {
            for (final StateChangeListener listener : listeners) {
                listener.onFullScreenStateChange(fullScreen);
            }
        }
    }

    public synchronized boolean isInSuperFullScreenMode() {
        return superFullScreenMode;
    }

    // ---- listeners --------------------------------------------------------------------------

    public void addStateChangeListener(@NonNull final StateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeStateChangeListener(@NonNull final StateChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the listeners afresh with the chrome of a new photo view.
     */
    public void initializeStateChangeListeners(@NonNull final StateChangeListener... chrome) {
        // Old listeners are dropped first, so the chrome of an earlier view stops hearing of
        // changes.
        listeners.clear();
        Collections.addAll(listeners, chrome);
    }

    public void notifyListeners(@NonNull final ViewState state) {
        for (final StateChangeListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    public void notifyListenersOnSyncComplete() {
        for (final StateChangeListener listener : listeners) {
            listener.onSyncComplete();
        }
    }

    /**
     * Lays out again what the change touched: the album covers, or the album shown. When the
     * album shown is gone, goes back to the album covers.
     */
    @Override
    public void onAlbumsChange(@NonNull final ChangeList changeList) {
        final ViewState state;
        synchronized (this) {
            // Changes are ignored before initialisation, during an external preview, and for the
            // other data source.
            if (!isInitialized() || previewPhotos != null || changeList.getDataSource() != dataSource) {
                return;
            }
            state = getCurrentState();
        }
        // Removing the album that is shown takes the view to the root, which lays itself out.
        if (changeList.getChangeListForType(ChangeList.ChangeType.REMOVED).contains(state.getAlbumId())) {
            navigateToRoot();
        } else if (state.getViewMode() == ViewMode.ALBUM_COVER_VIEW
                || changeList.getChangeListForTypes(ChangeList.ChangeType.values()).contains(state.getAlbumId())) {
            // The album covers are laid out again on any change; other views are laid out again
            // only when their album appears among the changes of any type.
            synchronized (this) {
                keepPosition(state);
            }
            show(false, false);
        }
        // Listeners hear of the sync whether or not anything was laid out again, but not when the
        // change was ignored above.
        notifyListenersOnSyncComplete();
    }

    /**
     * @return the state stack as text, the data source first, then each state, oldest first.
     */
    @NonNull
    public synchronized String serialize() {
        // Each state adds a semicolon and four comma-separated fields: view mode, album id,
        // focused id and state mode.
        final StringBuilder text = new StringBuilder(dataSource.name());
        for (final ViewState state : stateStack) {
            text.append(';').append(state.getViewMode()).append(',').append(state.getAlbumId()).append(',')
                    .append(state.getFocusedId()).append(',').append(state.getStateMode());
        }
        return text.toString();
    }

    // ---- laying out -------------------------------------------------------------------------

    /**
     * Keeps where the current layout is scrolled to in the state, to come back to it.
     */
    private void keepPosition(final ViewState state) {
        // Without a layout, the state keeps the translation it had.
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> current = layout;
        if (current != null) {
            state.setPageTranslation(current.getTranslation());
        }
    }

    @NonNull
    private MetadataDB getMetadataDB() {
        // A new database object for the data source current at the time of the call.
        return GlobalScope.getInstance().createMetadataDB(getDataSource());
    }

    /**
     * Lays out the current state and shows it.
     *
     * @param blocking whether to do it on this thread
     * @param toFocus whether to scroll to the state's focused item rather than its position
     */
    private void show(final boolean blocking, final boolean toFocus) {
        show(blocking, toFocus, null);
    }

    /**
     * As {@link #show(boolean, boolean)}, then runs onComplete, if any.
     */
    private void show(final boolean blocking, final boolean toFocus, @CheckForNull final Runnable onComplete) {
        // The state is taken now; if another navigation replaces it before load finishes, load
        // builds the layout but does not install it.
        final ViewState state = getCurrentState();
        if (blocking) {
            load(state, toFocus, onComplete);
        } else {
            synchronized (this) {
                // Raised before the task is queued so that isNavigationActive turns true at once;
                // the finally lowers it even when load throws.
                pendingLoads++;
            }
            loader.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        load(state, toFocus, onComplete);
                    } finally {
                        synchronized (StateManager.this) {
                            pendingLoads--;
                        }
                    }
                }
            });
        }
    }

    private void load(final ViewState state, final boolean toFocus, @CheckForNull final Runnable onComplete) {
        final RectF area;
        final List<? extends Metadata> items;
        synchronized (this) {
            // Read once under the lock, so a concurrent setClientArea cannot change the area in
            // the middle of a load.
            area = clientArea;
        }
        if (area == null) {
            return;
        }
        try {
            // A failed read is logged, the previous layout stays in place, and onComplete does not
            // run.
            items = loadItems(state);
        } catch (final RuntimeException e) {
            Log.ex(TAG, "Can't read the items of " + state, e);
            return;
        }
        // Portrait is used while DisplayMetrics reports no orientation.
        final DisplayMetrics.Orientation orientation = DisplayMetrics.getOrientation() != null
                ? DisplayMetrics.getOrientation() : DisplayMetrics.Orientation.PORTRAIT;
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> newLayout = layoutFactory.createLayout(
                state.getViewMode(), items, area, DisplayMetrics.getLayoutSpacerHeight(state), orientation);
        final int focusedIndex = newLayout.indexOf(state.getFocusedId());
        final boolean singleView = state.getViewMode() == ViewMode.SINGLE_VIEW || state.getViewMode() == ViewMode.ZOOM_VIEW;
        // The focused item is brought into view when asked, and always in the single and zoom
        // views; a negative stored position means the centre.
        if (focusedIndex >= 0 && (toFocus || singleView)) {
            final float position = state.getFocusedInnerRectOffsetPosition();
            newLayout.focus(focusedIndex, position >= 0 ? position : AbstractLayout.ViewPosition.CENTER.getValue());
        } else {
            // Otherwise the layout is scrolled to the position kept by keepPosition.
            final PointF translation = state.getPageTranslation();
            newLayout.setTranslation(translation.x, translation.y);
        }
        synchronized (this) {
            // An identity check: if a newer navigation put another state on top, this layout is
            // dropped and the newer state's own load installs its layout.
            if (state != getCurrentState()) {
                return;
            }
            // Set together under the lock, which shutdown also takes to clear both.
            layout = newLayout;
            renderer.setLayout(newLayout);
        }
        requestRender();
        notifyListeners(state);
        // After single and zoom view loads, listeners also get the focused index, just as
        // setFocusedIndex reports it.
        if (singleView && focusedIndex >= 0) {
            for (final StateChangeListener listener : listeners) {
                listener.onFocussedPhotoIndexChanged(focusedIndex, state);
            }
        }
        // Runs on the thread that ran load: the caller's thread when blocking, otherwise the
        // loader thread.
        if (onComplete != null) {
            onComplete.run();
        }
    }

    @NonNull
    private List<? extends Metadata> loadItems(final ViewState state) {
        final List<Photo> preview;
        final LayoutSort sortOrder;
        synchronized (this) {
            // Both are read under the lock, and the database is then queried without it.
            preview = previewPhotos;
            sortOrder = albumCoverViewSortOrder;
        }
        // A preview list is returned as it is for any view mode, and the database is not read.
        if (preview != null) {
            return preview;
        }
        final MetadataDB db = getMetadataDB();
        final List<? extends Metadata> found;
        switch (state.getViewMode()) {
        case ALBUM_COVER_VIEW:
        case ALBUM_LIST_VIEW:
            // Albums are listed with the cover sort; any other mode reads the album's photos.
            found = db.getSubAlbums(state.getAlbumId(), sortOrder);
            break;
        default:
            found = db.getAlbumPhotos(state.getAlbumId());
            break;
        }
        // Copied into a plain list so the cursor can be closed before the layout uses the items.
        final List<Metadata> items = new ArrayList<>(found);
        if (found instanceof CursorModel) {
            ((CursorModel) found).close();
        }
        return items;
    }
}
