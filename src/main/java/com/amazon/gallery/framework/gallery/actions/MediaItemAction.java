/*
 * Base of the media item actions. The context menu entry points take a LayoutItem, cast it to
 * MediaItemDrawable and go on to the media item overloads, which end in execute(List) on a
 * one-item list. canExecute applies the subclass's isValid(MediaItem) to every selected item. Tag
 * selections are never accepted unless a subclass overrides isValid(Tag).
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.ui.contextmenu.ContextMenuAction;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;

import java.util.Collections;
import java.util.List;

/**
 * An action on media items: an entry of an item's context menu, and a button for the items
 * selected. A selection can be acted on only when it holds items and the action applies to each
 * of them.
 */
public abstract class MediaItemAction implements ContextMenuAction, SelectionAction {
    /**
     * Where the action was started from.
     */
    public enum ActionSource {
        CONTEXT_MENU,
        MULTISELECT,
        SINGLE_VIEW_HAB
    }

    protected final Activity context;
    protected final NetworkConnectivity networkConnectivity;
    protected final PhotosDemoManager photosDemoManager;
    /**
     * The menu label, a string resource formatted with the item's name.
     */
    protected final int resourceLabelId;
    /**
     * Null until setProfiler is called, so subclasses check it before tracking.
     */
    protected ComponentProfiler profiler;
    /**
     * Stays CONTEXT_MENU until setActionSource changes it.
     */
    protected ActionSource actionSource = ActionSource.CONTEXT_MENU;

    public MediaItemAction(Activity context, NetworkConnectivity networkConnectivity,
            PhotosDemoManager photosDemoManager, int resourceLabelId) {
        this.context = context;
        this.networkConnectivity = networkConnectivity;
        this.photosDemoManager = photosDemoManager;
        this.resourceLabelId = resourceLabelId;
    }

    public final void setProfiler(Profiler profiler) {
        // Wraps the given profiler together with the concrete subclass's class.
        this.profiler = new ComponentProfiler(profiler, getClass());
    }

    public final void setActionSource(ActionSource actionSource) {
        this.actionSource = actionSource;
    }

    @Override
    public final boolean isValid(LayoutItem layoutItem) {
        // The only entry point that checks the type; getMenuItemLabel and execute below cast
        // directly, so they throw ClassCastException for an item this method would reject.
        return layoutItem instanceof MediaItemDrawable && isValid((MediaItemDrawable) layoutItem);
    }

    @Override
    public final String getMenuItemLabel(LayoutItem layoutItem) {
        return getMenuItemLabel((MediaItemDrawable) layoutItem);
    }

    @Override
    public final void execute(LayoutItem layoutItem) {
        execute((MediaItemDrawable) layoutItem);
    }

    protected boolean isValid(MediaItemDrawable mediaItemDrawable) {
        return isValid(mediaItemDrawable.getMediaItem());
    }

    protected boolean isValid(MediaItem mediaItem) {
        return mediaItem != null;
    }

    protected boolean isValid(Tag tag) {
        return false;
    }

    protected String getMenuItemLabel(MediaItemDrawable mediaItemDrawable) {
        // The item's name fills the format argument of the label resource.
        return context.getString(resourceLabelId, mediaItemDrawable.getMediaItem().getName());
    }

    public void execute(MediaItemDrawable mediaItemDrawable) {
        // A menu tap becomes a one-item selection, so execute(List) handles both entry points.
        execute(Collections.singletonList(mediaItemDrawable.getMediaItem()));
    }

    @Override
    public boolean canExecute(List<MediaItem> selection) {
        // An empty or null selection is never executable, even though no item in it would fail.
        if (selection == null || selection.isEmpty()) {
            return false;
        }
        for (MediaItem mediaItem : selection) {
            if (!isValid(mediaItem)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canExecuteTags(List<Tag> selectionTags) {
        if (selectionTags == null || selectionTags.isEmpty()) {
            return false;
        }
        for (Tag tag : selectionTags) {
            // isValid(Tag) is false here, so any non-empty tag list fails unless a subclass
            // overrides it.
            if (!isValid(tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Media item actions take no tags; see {@link #canExecuteTags(List)}.
     */
    @Override
    public void executeTags(List<Tag> selectionTags) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not act on tags");
    }
}
