/*
 * Shows a menu bar over a selection of media items, where each menu item id is bound to a
 * MediaItemAction. refresh hides every item whose action cannot run on the current selection, and
 * a click runs the bound action on a copy of the selection. When the bar is hidden while a
 * selection exists, it posts ActionCompleteEvent on the global bus. While resumed, the bar's own
 * subscriber answers any such event by hiding. The subscriber is registered in onResume and
 * unregistered in onPause, so the two calls must stay paired and completions are heard only while
 * the screen is in front.
 */
package com.amazon.gallery.thor.app.ui.cab;

import amazon.widget.HeaderModeViewContainer;

import android.view.Menu;
import android.view.MenuItem;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A contextual bar of actions on the selected media items: each menu item runs its action on the
 * selection and shows only while the action can run on it. Dismissing the bar ends the selection,
 * and an action that completes dismisses the bar.
 */
public abstract class MediaItemContextBar extends BaseContextBar<MediaItem> {
    /**
     * Maps a menu item id to its action; addAction replaces any earlier action for the same id. An
     * id with no action is hidden by refresh, and clicks on it do nothing.
     */
    private final Map<Integer, MediaItemAction> actions = new HashMap<Integer, MediaItemAction>();
    private final Object actionCompleteSubscriber = new Object() {
        @Subscribe
        public void onActionComplete(ActionCompleteEvent event) {
            hide();
        }
    };

    public MediaItemContextBar(BeanAwareActivity activity, HeaderModeViewContainer headerModeContainer, int menuResourceId,
                               TitleUpdater titleUpdater) {
        super(activity, headerModeContainer, menuResourceId, titleUpdater);
    }

    protected final void addAction(int itemId, MediaItemAction action) {
        actions.put(itemId, action);
    }

    @Override
    protected final void onActionClicked(int itemId) {
        final MediaItemAction action = actions.get(itemId);
        // The selection is a copy, so the action works on the selection as it stood at the click.
        // canExecute is checked again because the selection may have changed since the last
        // refresh.
        final List<MediaItem> selection = new ArrayList<MediaItem>(selectables);
        if (action != null && action.canExecute(selection)) {
            action.execute(selection);
        }
    }

    @Override
    protected void refresh() {
        super.refresh();
        final List<MediaItem> selection = new ArrayList<MediaItem>(selectables);
        final Menu menu = headerActionBar.getActionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final MediaItemAction action = actions.get(item.getItemId());
            item.setVisible(action != null && action.canExecute(selection));
        }
    }

    /**
     * A selection that is dismissed ends.
     */
    @Override
    public void hide() {
        // Read before super.hide so that the event goes out only when there was a selection. While
        // resumed, the bar's own subscriber receives that event and calls hide again, which posts
        // a second time only if selectables is still non-empty then.
        final boolean hadSelection = !selectables.isEmpty();
        super.hide();
        if (hadSelection) {
            GlobalMessagingBus.post(new ActionCompleteEvent());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalMessagingBus.unregister(actionCompleteSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalMessagingBus.register(actionCompleteSubscriber);
    }
}
