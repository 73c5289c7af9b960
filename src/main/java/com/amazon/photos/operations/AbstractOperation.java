/*
 * Callers invoke execute, which gates on network need and then dispatches to the subclass's
 * single-item or multi-item executeOperation. The state manager arrives through setStateManager
 * and must be set before refreshLayoutSynchronous is used. Menus read each operation's label,
 * visibility and sort order from the abstract queries.
 */
package com.amazon.photos.operations;

import android.app.Activity;
import android.content.Context;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.service.http.SennaClient;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;

/**
 * An action the user runs on an album or photos, from the context menu or a menu of the activity.
 * An operation that needs the network first asks the user to connect when the device is offline.
 */
public abstract class AbstractOperation {

    /** Whether a menu item offers the operation for an item. */
    public enum MenuItemState {
        SHOW, HIDE
    }

    @NonNull
    protected final Context context;

    /** The state manager of the current activity; set by the registry. */
    protected StateManager stateManager;

    /** Whether the operation runs on a selection made in an edit mode, rather than on one item. */
    protected boolean isEditMode;

    protected AbstractOperation(@NonNull final Context context) {
        this.context = context;
    }

    public void setStateManager(@NonNull final StateManager stateManager) {
        this.stateManager = stateManager;
    }

    protected StateManager getStateManager() {
        return stateManager;
    }

    /**
     * Fetched from GlobalScope on every call rather than held in a field.
     */
    protected SennaClient getSennaClient() {
        return GlobalScope.getInstance().createSennaClient();
    }

    protected NetworkExecutor getNetworkExecutor() {
        return NetworkExecutor.getInstance();
    }

    public void setEditMode(final boolean editMode) {
        this.isEditMode = editMode;
    }

    /**
     * Runs the operation on one item of the album.
     */
    public void execute(@NonNull final Activity activity, @NonNull final ObjectID parentAlbum, @NonNull final Metadata metadata) {
        // The subclass runs only when the gate passes; otherwise the call does nothing and
        // returns.
        if (canRun(activity)) {
            executeOperation(activity, parentAlbum, metadata);
        }
    }

    /**
     * Runs the operation on items of the album.
     */
    public void execute(@NonNull final Activity activity, @NonNull final ObjectID parentAlbum,
            @NonNull final Collection<? extends Metadata> metadata) {
        if (canRun(activity)) {
            executeOperation(activity, parentAlbum, metadata);
        }
    }

    private boolean canRun(final Activity activity) {
        // Operations that don't need the network always run. The rest run only when
        // promptIfOffline returns false; a true result stops the operation.
        return !requiresNetworkAccess()
                || !GlobalScope.getInstance().createDeviceStateManager().getNetworkManager().promptIfOffline(activity, false);
    }

    /**
     * Lays out the current album again at once, showing what the operation changed.
     */
    protected void refreshLayoutSynchronous() {
        // Needs setStateManager to have been called first; with no state manager this throws a
        // NullPointerException.
        stateManager.refreshCurrentAlbum();
    }

    @NonNull
    public abstract MenuItemState menuItemStateFor(Metadata metadata);

    public abstract boolean requiresNetworkAccess();

    /**
     * Takes a nullable item, so a label can be produced when no item is selected.
     */
    public abstract String getMenuItemLabel(@CheckForNull Metadata metadata);

    /**
     * The operations with a lower order come first in the menu.
     */
    public abstract int getSortOrder();

    /**
     * Reached through execute only after the network gate has passed.
     */
    protected abstract void executeOperation(@NonNull Activity activity, @NonNull ObjectID parentAlbum, @NonNull Metadata metadata);

    protected abstract void executeOperation(@NonNull Activity activity, @NonNull ObjectID parentAlbum,
            @NonNull Collection<? extends Metadata> metadata);
}
