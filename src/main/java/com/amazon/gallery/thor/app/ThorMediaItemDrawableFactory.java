/*
 * Creates thumbnail drawables whose video playback goes to one of two playback activities.
 * newThumbnailDrawable builds an anonymous ThumbnailDrawable subclass from the factory's shared
 * handler, disk store, connectivity and view manager, with the activity and view manager wrapped
 * in weak references. Its startPlay override posts a task to the factory handler. When the
 * activity is still reachable, that task hands the drawable's URL, size and texture to a
 * VideoPlaybackInvoker.
 */
package com.amazon.gallery.thor.app;

import android.app.Activity;

import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.gallery.video.PlaybackSettings;
import com.amazon.gallery.framework.gallery.video.ThumbnailDrawable;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.lang.ref.WeakReference;

public final class ThorMediaItemDrawableFactory extends MediaItemDrawableFactory {
    @Override
    protected final ThumbnailDrawable newThumbnailDrawable(TextureSource textureSource, TextureResource textureResource, MediaItem mediaItem) {
        return new ThumbnailDrawable(mediaItem, Asset.AssetType.JPG, textureSource, textureResource,
            new WeakReference(this.activityContext), this.videoTextureSource, this.handler, this.diskStore, this.networkConnectivity,
            new WeakReference(this.viewManager)) {
            @Override
            protected final void startPlay(PlaybackSettings playbackSettings) {
                // Playback starts later on the handler's thread, not inside startPlay itself.
                ThorMediaItemDrawableFactory.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Activity activity = activityContext.get();
                        // The weak reference may have been cleared once the activity was
                        // collected, and playback is then silently skipped.
                        if (activity != null) {
                            // The FreeTime profile theme selects the FreeTime playback activity,
                            // and every other theme gets the standard one.
                            new ThumbnailDrawable.VideoPlaybackInvoker(ThorFreeTime.getUserTheme(activity) == ThorFreeTime.ProfileState.FREETIME ?
                                "com.amazon.gallery.thor.video.FreetimeVideoPlaybackActivity" : "com.amazon.gallery.thor.video.ThorVideoPlaybackActivity")
                                .run(videoUrl, getMediaItem(), (int) getWidth(), (int) getHeight(), activity, getTextureResource(), ThorMediaItemDrawableFactory.this.diskStore, null, playbackSettings, ThorMediaItemDrawableFactory.this.viewManager);
                        }
                    }
                });
            }
        };
    }
}
