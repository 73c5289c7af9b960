/*
 * A FrameLayout that hosts at most one SingleViewMediaPlayer, for the focused item. A listener on
 * the ViewManager turns focus gained into show(item) and focus lost into show(null). show stops
 * any current player and hides this view. When the factory gives a player, show makes the view
 * visible and plays the item into it. The setters go before init, and onPause and onResume take
 * the listener off and put it back.
 */
package com.amazon.gallery.framework.gallery.view.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

import java.util.List;

/**
 * The view over the single view in which the item in focus is played, when a player for it is to
 * be had. It follows the view manager's focus: a new item in focus gets its player, and the
 * player stops when the item loses focus.
 */
public class SingleViewMediaPlayerManager extends FrameLayout {
    /**
     * Picks the player for an item.
     */
    public abstract static class SingleViewMediaPlayerFactory {
        /**
         * @return the item's player, or null for an item that shows as a still image
         */
        protected abstract SingleViewMediaPlayer getPlayerForMediaItem(MediaItem mediaItem, Context context);
    }

    private ViewManager viewManager;
    private SingleViewMediaPlayerFactory playerFactory;
    /**
     * The player now running, with playing holding its item. Both are null together whenever
     * nothing plays.
     */
    private SingleViewMediaPlayer player;
    private MediaItem playing;

    private final NoOpViewStateListener focusListener = new NoOpViewStateListener() {
        @Override
        public void onFocusedGained(final ViewDescriptor descriptor) {
            // The item is found at once on the notifying thread. Only the player switch is posted,
            // so it runs on the thread that owns this view.
            final MediaItem mediaItem = focusedItem(descriptor);
            post(new Runnable() {
                @Override
                public void run() {
                    show(mediaItem);
                }
            });
        }

        @Override
        public void onFocusedLost(ViewDescriptor descriptor) {
            post(new Runnable() {
                @Override
                public void run() {
                    show(null);
                }
            });
        }
    };

    public SingleViewMediaPlayerManager(Context context) {
        super(context);
    }

    public SingleViewMediaPlayerManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    public final void setSingleViewMediaPlayerFactory(SingleViewMediaPlayerFactory playerFactory) {
        this.playerFactory = playerFactory;
    }

    /**
     * Starts following the view manager; call after its setters.
     */
    public final void init() {
        setVisibility(View.GONE);
        viewManager.addViewStateListener(focusListener);
    }

    /**
     * The view manager holds a listener once, so one added already is not added again.
     */
    public final void onResume() {
        viewManager.addViewStateListener(focusListener);
    }

    public final void onPause() {
        viewManager.removeViewStateListener(focusListener);
        // Stops whatever is playing, because focus events no longer reach this view once the
        // listener is removed.
        show(null);
    }

    /**
     * The layout changes with the configuration, so the item is played again.
     */
    public final void onConfigChanged() {
        // The item is saved first because show(null) clears playing. Without the copy the second
        // call would get null and nothing would play again.
        final MediaItem mediaItem = playing;
        // The stop is needed because show skips an item whose id matches the one playing, so
        // show(mediaItem) alone would not restart it.
        show(null);
        show(mediaItem);
    }

    private MediaItem focusedItem(ViewDescriptor descriptor) {
        final MediaItemCollection collection = viewManager.getMediaItemCollection();
        // Gives null in the collection view, where descriptor.mediaItem is null, or when the view
        // manager has no collection.
        if (descriptor == null || descriptor.mediaItem == null || collection == null) {
            return null;
        }
        final List<MediaItem> mediaItems = collection.getMediaItems();
        final int index = descriptor.focusedMediaItemIndex;
        // An index outside the list, such as -1 or size(), gives null, and then nothing plays.
        return index >= 0 && index < mediaItems.size() ? mediaItems.get(index) : null;
    }

    private void show(MediaItem mediaItem) {
        // If the item has the same ObjectID as the one playing, it keeps running rather than
        // restarting. For example, a second focus-gained for the playing item does nothing.
        if (mediaItem != null && playing != null && mediaItem.getObjectId().equals(playing.getObjectId())) {
            return;
        }
        if (player != null) {
            player.stop();
            player = null;
        }
        playing = null;
        setVisibility(View.GONE);
        if (mediaItem != null && playerFactory != null) {
            player = playerFactory.getPlayerForMediaItem(mediaItem, getContext());
            // A null player means the item shows as a still image, and the view stays GONE.
            if (player != null) {
                playing = mediaItem;
                setVisibility(View.VISIBLE);
                player.play(mediaItem, this);
            }
        }
    }
}
