/*
 * Keeps a contextual header bar built in code: it is added hidden to the header container and
 * shown over the screen's header while items are selected. Adding or removing a selectable
 * recomputes the title and opacity from the selection count, and hide clears the selection.
 * Subclasses handle action clicks, and the bus registration follows onResume and onPause.
 */
package com.amazon.gallery.thor.app.ui.cab;

import amazon.widget.HeaderActionBar;
import amazon.widget.HeaderModeViewContainer;

import android.view.MenuItem;
import android.view.View;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.messaging.CabVisibilityEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.gallery.cab.ContextBar;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A contextual header over the screen's header while items are selected: it shows the menu's
 * actions, and the title updater's title with the number selected. Its navigation button
 * dismisses it.
 */
public abstract class BaseContextBar<T> implements ContextBar<T> {
    protected final BeanAwareActivity activity;
    protected final HeaderModeViewContainer headerModeContainer;
    protected final HeaderActionBar headerActionBar;
    /**
     * Insertion-ordered set: selecting the same object twice counts once, and removing an
     * unselected one changes nothing.
     */
    protected final Set<T> selectables = new LinkedHashSet<T>();
    private final TitleUpdater titleUpdater;

    public BaseContextBar(BeanAwareActivity activity, HeaderModeViewContainer headerModeContainer, int menuResourceId,
                          TitleUpdater titleUpdater) {
        this.activity = activity;
        this.headerModeContainer = headerModeContainer;
        this.titleUpdater = titleUpdater;
        // Created in code with no attribute set rather than taken from a layout, so each context
        // bar owns its own header view.
        headerActionBar = new HeaderActionBar(activity, null);
        activity.getMenuInflater().inflate(menuResourceId, headerActionBar.getActionsMenu());
        headerActionBar.setOnHeaderActionBarClickListener(new HeaderActionBar.OnHeaderActionBarClickListener() {
            @Override
            public void onNavigationClick(HeaderActionBar.NavigationSetting navigationSetting) {
                handleBackClick();
            }

            @Override
            public void onActionClick(MenuItem menuItem) {
                onActionClicked(menuItem.getItemId());
            }
        });
        // Hidden until show(), so adding it to the container doesn't cover the screen's header.
        headerActionBar.setVisibility(View.GONE);
        headerModeContainer.addView(headerActionBar);
    }

    protected abstract void onActionClicked(int itemId);

    /**
     * Dismisses the bar; true when the click was handled.
     */
    protected boolean handleBackClick() {
        // Only posts the visibility event; the bar itself stays visible and keeps its selection
        // until hide() is called.
        GlobalMessagingBus.post(new CabVisibilityEvent(false));
        return true;
    }

    /**
     * The bar's opacity, 0 to 255, for the number selected.
     */
    protected int getAlphaTarget(int numOfSelectables) {
        // Fully opaque for any count unless a subclass overrides it.
        return 255;
    }

    public final void addSelectable(T selectable) {
        // Refreshes even when the set didn't change, for example when the same item is added
        // twice.
        selectables.add(selectable);
        refresh();
    }

    public final void removeSelectable(T selectable) {
        selectables.remove(selectable);
        refresh();
    }

    @Override
    public boolean isSelected(T selectable) {
        return selectables.contains(selectable);
    }

    protected void refresh() {
        final String subTitle = titleUpdater.getSubTitle(selectables.size());
        // For example title "Photos" with subtitle "3 selected" gives "Photos - 3 selected"; an
        // empty subtitle leaves just "Photos".
        headerActionBar.setTitle(subTitle.isEmpty() ? titleUpdater.getTitle() : titleUpdater.getTitle() + " - " + subTitle);
        // The 0–255 target is scaled to a view alpha, for example 128 becomes about 0.5.
        headerActionBar.setAlpha(getAlphaTarget(selectables.size()) / 255f);
    }

    @Override
    public void show() {
        refresh();
        headerActionBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // Clearing here means the next show() starts from an empty selection.
        selectables.clear();
        headerActionBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Bus subscriptions of this object, including a subclass's subscriber methods, are active
        // only between onResume and onPause.
        GlobalMessagingBus.unregister(this);
    }

    @Override
    public void onResume() {
        GlobalMessagingBus.register(this);
    }

    @Override
    public void onRotation(int orientation) {
    }
}
