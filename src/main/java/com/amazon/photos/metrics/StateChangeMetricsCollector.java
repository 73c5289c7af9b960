/*
 * Listens to view-state changes and counts album and photo views into an
 * AggregatedMetricsCollector, under this class's TAG as the component. Callers must call
 * initialize() before register() or unregister(); those two throw ExceptionInInitializerError
 * while the state manager is still null. The fields prevAlbumID and prevPhotoID remember the last
 * ID seen, so repeated events for the same album or photo count only once. clearState() forgets
 * both IDs.
 */
package com.amazon.photos.metrics;

import android.util.Log;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.state.StateChangeListener;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class StateChangeMetricsCollector implements StateChangeListener {
    public static final String DOMAIN = "Photos";
    public static final String TAG = StateChangeMetricsCollector.class.getName();

    @CheckForNull
    private AggregatedMetricsCollector collector = null;

    @CheckForNull
    private StateManager stateManager = null;

    @CheckForNull
    private ObjectID prevAlbumID = null;

    @CheckForNull
    private ObjectID prevPhotoID = null;

    public void initialize() {
        // Creates both objects only when both are still null; otherwise it logs a warning and
        // keeps the existing ones.
        if(collector == null && stateManager == null) {
            collector = GlobalScope.getInstance().createAggregatedMetricsCollector();
            stateManager = GlobalScope.getInstance().createStateManager();
        } else {
            Log.w(TAG, "Initialize() should not be called if the variables are already initialized");
        }
    }

    public void register() {
        if(stateManager == null) { throw new ExceptionInInitializerError("StateChangeMetricsCollector has not been initialized yet."); }
        stateManager.addStateChangeListener(this);
    }

    public void unregister() {
        if(stateManager == null) { throw new ExceptionInInitializerError("StateChangeMetricsCollector has not been initialized yet."); }
        stateManager.removeStateChangeListener(this);
    }

    @Override
    public void onSetup() {
    }

    @Override
    public void onStateChanged(ViewState nextState_) {
        // If user is in the album view mode and ID is different from prev_ID, increment Album Count.
        ObjectID currentAlbumID = nextState_.getAlbumId();
        // Counts only in album view and only when the album differs from the last one seen. For
        // example, album A in album view counts 1; then A in another mode; then A in album view
        // again counts nothing.
        if (nextState_.getViewMode() == ViewMode.ALBUM_VIEW && collector != null && !currentAlbumID.equals(prevAlbumID)) {
            collector.incrementMetricCounter( TAG, MetricsEvent.VIEW_ALBUM, "AlbumCounter");

        }

        // Updated on every state change, whatever the view mode and even when collector is null.
        prevAlbumID = currentAlbumID;

    }

    @Override
    public void onItemSelected()
    {
    }

    @Override
    public void onFocussedPhotoIndexChanged(int index, ViewState viewstate) {
        /**
         * If you are in single view mode and the focused ID doesn't match the previous one,
         * increment collector with VIEW_PHOTO metrics event.
         */
        if (viewstate.getViewMode() == ViewMode.SINGLE_VIEW) {
            ObjectID focusedID = viewstate.getFocusedId();

            // A null focused ID never counts; prevPhotoID changes only while in single view.
            if(collector != null && focusedID != null && !focusedID.equals(prevPhotoID)) {
               collector.incrementMetricCounter( TAG, MetricsEvent.VIEW_PHOTO, "PhotoCounter");
            }

            prevPhotoID = viewstate.getFocusedId();
        }

    }

    /**
     * After this call, the next album or photo seen counts again even if it matches the last one.
     */
    public void clearState(){
        prevPhotoID = null;
        prevAlbumID = null;
    }
    @Override
    public void onDeviceRotation() {
    }

    @Override
    public void onSyncComplete(){
    }

    @Override
    public void onFullScreenStateChange(boolean fullScreen) {
    }

    @Override
    public void onFullScreenStateChange(ViewState nextState, boolean fullScreen) {
    }
}
