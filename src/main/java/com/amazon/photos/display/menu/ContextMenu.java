package com.amazon.photos.display.menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.amazon.photos.R;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.operations.AbstractOperation;
import com.amazon.photos.operations.OperationRegistry;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The main class for displaying a contextual dropdown menu.
 */
public class ContextMenu {

    /**
     * The activity this context menu is associated with.
     */
    @NonNull
    private final Activity activity;

    /**
     * The controller for state changes within the views.
     */
    private final StateManager stateManager;

    /**
     * The registry of operations that can be offered in the menu.
     */
    private final OperationRegistry registry;

    /**
     * Reused across calls while it is still attached to a window; otherwise it is looked up again.
     */
    @CheckForNull
    private View popupAnchor = null;

    @CheckForNull
    private PopupMenu popupMenu;

    /**
     * Set on show and cleared only by the dismiss listener.
     */
    private boolean isVisible = false;

    /**
     * Creates a new contextual dropdown menu.
     */
    public ContextMenu(@NonNull final Activity activity,
                       @NonNull final OperationRegistry registry,
                       @NonNull final StateManager stateManager) {

        this.activity = activity;
        this.registry = registry;
        this.stateManager = stateManager;
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Open the a context menu for the given <code>metadata</code>.  Nothing is shown if no operation applies.
     *
     * @param metadata the metadata to display menu items for.
     * @param x the left corner coordinate for where to show the pop up.
     * @param y the top corner coordinate for where to show the pop up.
     */
    public void showMenuFor(@NonNull final Metadata metadata, final int x, final int y) {
        final List<ContextMenuItemDescriptor> descriptors = getDescriptorsForMetadata(metadata);

        // When no operation applies nothing happens, and an earlier menu is left as it was.
        if (!descriptors.isEmpty()) {
            PopupMenu popupMenu = this.popupMenu;
            View view = this.popupAnchor;
            // A detached anchor has no window token and cannot host a popup, so both the anchor
            // and the menu are rebuilt.
            if (view == null || view.getWindowToken() == null
                    || popupMenu == null) {

                view = this.activity.findViewById(R.id.popup_view);
                if (view != null) {
                    // The popup anchor view is kept invisible unless it is used.
                    view.setVisibility(View.VISIBLE);

                    popupMenu = new PopupMenu(this.activity, view);
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(
                                PopupMenu popupMenu) {
                            isVisible = false;

                            // Notify the controller that the menu has been dismissed so they can clean up state (ie
                            // cancelling edit mode)
                            stateManager.getCurrentController().onContextMenuDismiss();
                        }
                    });

                    this.popupAnchor = view;
                    this.popupMenu = popupMenu;
                } else {
                    // The layout must contain R.id.popup_view whenever a menu is shown.
                    throw new IllegalStateException("popup view removed from main view");
                }
            }

            // Replaced on every show because it captures this call's descriptor list; item ids are
            // indexes into it.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
                    boolean success = false;

                    final int index = menuItem.getItemId();

                    // Ids outside the list run nothing and return false.
                    if (index >= 0 && index < descriptors.size()) {
                        final ContextMenuItemDescriptor descriptor = descriptors.get(index);

                        final ObjectID id = stateManager.getCurrentState().getAlbumId();

                        descriptor.getOperation().setEditMode(false);
                        descriptor.getOperation().execute(activity, id, descriptor.getMetadata());

                        success = true;
                    }

                    return success;
                }
            });

            // HACK: use the submitted x and y positions for where to anchor this popup menu.  ideally this shouldn't
            // be done using the views.
            view.setX(x);
            // The popup opens at its anchor view, so the anchor is moved to the requested point
            // first.
            view.setY(y);

            final Menu menu = popupMenu.getMenu();
            // Items from the previous show are removed before the current ones are added.
            menu.clear();

            for (int i = 0; i < descriptors.size(); i++) {
                final ContextMenuItemDescriptor descriptor = descriptors.get(i);
                // Item id i is the descriptor's position, which the click listener relies on.
                menu.add(0, i, 0, descriptor.getOperation().getMenuItemLabel(descriptor.getMetadata()));
            }

            // show needs an anchor attached to a window; without one this throws instead.
            if (view.getWindowToken() == null) {
                throw new RuntimeException("(jdoe) FIXME: Figure out when this happens. ");
            }

            popupMenu.show();
            isVisible = true;
        }
    }

    /**
     * Immediately hide any visible menu.
     */
    public void hideMenu() {
        // Does nothing when no menu is showing or none was ever created.
        if (isVisible && popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Builds a menu item descriptor for every registered operation that is not hidden for the given metadata,
     * sorted by the operations' sort order.
     *
     * @param metadata the metadata to use to build the menu
     *
     * @return a list of menu item descriptors which have enough information to fully populate the corresponding menu
     * item.
     */
    @NonNull
    private List<ContextMenuItemDescriptor> getDescriptorsForMetadata(@NonNull Metadata metadata) {
        final List<ContextMenuItemDescriptor> descriptors = new ArrayList<>();

        // Every state other than HIDE yields one item per operation.
        for (AbstractOperation operation : this.registry.getOperations()) {
            final AbstractOperation.MenuItemState state = operation.menuItemStateFor(metadata);
            if (state != AbstractOperation.MenuItemState.HIDE) {
                descriptors.add(new ContextMenuItemDescriptor(operation, metadata));
            }
        }

        // Collections.sort is stable, so operations with equal sort order keep their registry
        // order.
        Collections.sort(descriptors, new OperationComparator());
        return descriptors;
    }

    private static final class OperationComparator implements Comparator<ContextMenuItemDescriptor> {

        @Override
        public int compare(
                @NonNull ContextMenuItemDescriptor lhs, @NonNull ContextMenuItemDescriptor rhs) {
            // Compares instead of subtracting, so extreme sort orders cannot overflow; lower
            // values come first.
            return lhs.getOperation().getSortOrder() > rhs.getOperation().getSortOrder() ? 1
                    : lhs.getOperation().getSortOrder() < rhs.getOperation().getSortOrder() ? -1
                    : 0;
        }
    }
}
