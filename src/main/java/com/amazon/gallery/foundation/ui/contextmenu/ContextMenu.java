package com.amazon.gallery.foundation.ui.contextmenu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.amazon.gallery.foundation.ui.layout.LayoutItem;

import java.util.List;

/**
 * Context Menu support.
 */
public final class ContextMenu {

    /*
     * Overlay view containing one element placed under coordinates of long tab
     * for push popup menu in correct place.
     */
    PopupAnchor anchor;


    /** Context menu actions list. */
    List<ContextMenuAction> contextMenuActions;


    /** Wrapper for Android PopupMenu. */
    PopupMenu popup;


    /** Context. */
    private Context context;


    /** Handler which attached to UI thread. */
    private Handler postOnUIThreadHandler;

    private ContextMenuFactory contextMenuFactory;

    /** Enable or disable context menu */
    private boolean enabled;


    /**
     * Volatile because it is written inside the posted runnable and the dismiss listener, and read
     * by controllers on other threads.
     */
    public volatile boolean visible;

    /**
     * An enabled menu of the given actions, anchored to the given view, shown on the main thread.
     *
     * @param contextMenuFactory supplies the popups, or null for popups anchored to the anchor
     */
    public ContextMenu(Context context, PopupAnchor anchor, List<ContextMenuAction> contextMenuActions,
            ContextMenuFactory contextMenuFactory) {
        this.context = context;
        this.anchor = anchor;
        this.contextMenuActions = contextMenuActions;
        this.contextMenuFactory = contextMenuFactory;
        this.postOnUIThreadHandler = new Handler(Looper.getMainLooper());
        this.enabled = true;
    }


    /**
     * Shows the menu popup for item with clicked coordinates.
     *
     * @param layoutItem     Item which menu is opened for.
     * @param clickedX Clicked coordinates of tapped item.
     * @param clickedY Clicked coordinates of tapped item.
     */
    public final void showMenuForItem(
            final LayoutItem layoutItem, final float clickedX, final float clickedY,
            final Runnable optionalOnHideCallback
    ) {
        // When disabled, nothing is created or posted, so the previous popup and the visible flag
        // stay untouched.
        if (!enabled) {
            return;
        }

        // A factory, when set, supplies the popup; otherwise a new popup is anchored to the
        // overlay anchor view.
        if (contextMenuFactory != null) {
            popup = contextMenuFactory.createPopupMenu(context, anchor);
        } else {
            popup = new PopupMenu(context, anchor);
        }

        // The popup is created on the calling thread, but it is filled and shown on the handler's
        // thread.
        postOnUIThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        // The item id is the action's index in contextMenuActions (see menu.add
                        // below), so the list must not be reordered while the popup is open.
                        ContextMenuAction action = contextMenuActions.get(itemId);
                        if (action != null) {
                            action.execute(layoutItem);
                        }
                        return false;
                    }
                });

                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public final void onDismiss(PopupMenu dismissedMenu) {
                        visible = false;
                        if (optionalOnHideCallback != null) {
                            optionalOnHideCallback.run();
                        }
                    }
                });

                Menu menu = popup.getMenu();
                // The popup from the factory may have been used before; clearing it keeps stale
                // entries from an earlier item out of the menu.
                menu.clear();

                for (int i = 0; i < contextMenuActions.size(); i++) {
                    ContextMenuAction action = contextMenuActions.get(i);
                    if (action.isValid(layoutItem)) {
                        // The id is set to i so the click listener can map back to the action.
                        // Skipped actions keep their index, so ids can have gaps.
                        menu.add(0, i, 0, action.getMenuItemLabel(layoutItem));
                    }
                }

                // The anchor is moved to the tap point before show() so the popup opens where the
                // user pressed.
                anchor.setVisibility(View.VISIBLE);
                anchor.setX(clickedX);
                anchor.setY(clickedY);

                // An empty menu is never shown. The visible flag blocks a second show until
                // onDismiss clears it.
                if (menu.size() > 0 && !visible) {
                    popup.show();
                    visible = true;
                }
            }
        });
    }
}
