/*
 * Plays a video in the Freetime variant, which has no header and reports back whether the item was
 * deleted. The controller's delete button posts a TriggerDeleteEvent. This activity receives it
 * only while resumed and runs DeleteAction on the current item. A successful delete sets didDelete
 * and finishes the activity, and createPostNavIntent passes didDelete as SHOULD_REFRESH_LAYOUT.
 */
package com.amazon.gallery.thor.video;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.TriggerDeleteEvent;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.video.GalleryMediaController;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.thor.app.actions.ThorActionFactory;
import com.amazon.gallery.thor.di.AppKeys;
import com.squareup.otto.Subscribe;

import java.util.Collections;

public class FreetimeVideoPlaybackActivity extends ThorVideoPlaybackActivity {

    private DeleteAction deleteAction;
    /**
     * Stays false unless the listener reports a completed delete.
     */
    boolean didDelete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getApplicationBean(AppKeys.FEATURE_CHECKER).getScreenOrientation());
        deleteAction = (DeleteAction)ThorActionFactory.createAction(this, DeleteAction.class);
        deleteAction.setActionListener(new DeleteAction.DeleteActionListener() {
            @Override
            public final void onDeleteExecuted(boolean deleted) {
                // A declined or failed delete leaves the activity open.
                if (deleted) {
                    didDelete = true;
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregistering in onPause, so a delete event posted while
        // paused is not handled here.
        GlobalMessagingBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalMessagingBus.unregister(this);
    }

    @Override
    protected final void createHeader(MediaItem mediaItem) {}

    @Override
    protected final Intent createPostNavIntent() {
        Intent intent = new Intent();
        intent.putExtra("SHOULD_REFRESH_LAYOUT", didDelete);
        return intent;
    }

    @Override
    protected final GalleryMediaController createController() {
        return controllerFactory.createFreetimeController(this);
    }

    @Subscribe
    public void onDeleteTriggerReceived(TriggerDeleteEvent event) {
        // Deletes only the item currently shown, wrapped in a one-element list.
        deleteAction.execute(Collections.singletonList(mediaItemDrawable.getMediaItem()));
    }
}
