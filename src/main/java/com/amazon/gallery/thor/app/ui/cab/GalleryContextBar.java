/*
 * Builds the multi-select contextual action bar for the gallery. The constructor creates one
 * action per entry of a fixed class-to-button table through ThorActionFactory, marks each as a
 * multi-select action and attaches it to its button id, in table order. Selection changes arrive
 * as CabMediaItemEvent messages, which add the event's media item to the bar's selectables or
 * remove it.
 */
package com.amazon.gallery.thor.app.ui.cab;

import amazon.widget.HeaderModeViewContainer;

import android.util.Pair;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.actions.DownloadAction;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.gallery.actions.GenericShareAction;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.utils.messaging.CabMediaItemEvent;
import com.amazon.gallery.framework.kindle.action.InfoAction;
import com.amazon.gallery.framework.kindle.action.ManualUploadAction;
import com.amazon.gallery.framework.kindle.action.PrintAction;
import com.amazon.gallery.thor.app.actions.ThorActionFactory;
import com.amazon.gallery.thor.nitro.SendToClipboardAction;
import com.amazon.photos.R;
import com.squareup.otto.Subscribe;

// Gallery action set for the multi-select contextual action bar.
public final class GalleryContextBar extends MediaItemContextBar {

    /**
     * Each raw Pair maps an action class (first) to the button id (second) it is bound to. The
     * constructor casts both halves back, so every entry must keep that class and Integer shape or
     * construction fails with a ClassCastException.
     */
    private final static Pair[] GALLERY_ACTIONS = {
            new Pair(GenericShareAction.class, R.id.share_button),
            new Pair(DeleteAction.class, R.id.delete_button),
            new Pair(EditMediaItemAction.class, R.id.edit_button),
            new Pair(DownloadAction.class, R.id.download_button),
            new Pair(ManualUploadAction.class, R.id.upload_button),
            new Pair(PrintAction.class, R.id.print_button),
            new Pair(InfoAction.class, R.id.info_button),
            new Pair(SendToClipboardAction.class, R.id.copy_button),
    };

    public GalleryContextBar(BeanAwareActivity activity, HeaderModeViewContainer headerModeContainer, int menuResourceId) {
        super(activity, headerModeContainer, menuResourceId, new MultiSelectTitleUpdater(activity));
        for (int i = 0; i < GALLERY_ACTIONS.length; i++) {
            MediaItemAction action = ThorActionFactory.createThorAction(activity, (Class <? extends MediaItemAction>) GALLERY_ACTIONS[i].first);
            // Every action is tagged with the MULTISELECT source before it is attached to its
            // button.
            action.setActionSource(MediaItemAction.ActionSource.MULTISELECT);
            addAction((Integer) GALLERY_ACTIONS[i].second, action);
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    /**
     * Handle add or remove media items to the contextual action bar
     */
    public void CabMediaItemEvent(CabMediaItemEvent event) {
        // Any action other than ADD is treated as a removal.
        if (event.action == CabMediaItemEvent.Action.ADD) {
            addSelectable(event.mediaItem);
        } else {
            removeSelectable(event.mediaItem);
        }
    }
}
