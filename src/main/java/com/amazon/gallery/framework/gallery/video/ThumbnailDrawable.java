/*
 * Holds a video's thumbnail and launches playback when asked, tracking whether a playable URL is
 * known in a small state machine. A local item takes its file path as the URL and starts at
 * URL_READY. Any other item starts at THUMBNAIL, and its first texture request in SINGLE or ZOOM
 * layout asks VideoTextureSource for a URL; a success moves it to URL_READY. requestPlay sets
 * PLAYING and posts startPlay to the handler, which builds an Intent through VideoPlaybackInvoker.
 * While still at THUMBNAIL with no network connected, the user is prompted on the UI thread
 * instead.
 */
package com.amazon.gallery.framework.gallery.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.gfx.texture.UriResource;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectKind;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.exceptions.TerminalException;

import java.io.File;
import java.lang.ref.WeakReference;

public class ThumbnailDrawable extends MediaItemDrawable {
    private static final String TAG = ThumbnailDrawable.class.getName();

    /**
     * Looks up the weak activity only when it runs, so the prompt is skipped if the activity has
     * been collected since it was posted.
     */
    private final Runnable promptOffline = new Runnable() {
        @Override
        public void run() {
            Activity actCtx = activityContext.get();
            if (actCtx != null) {
                networkConnectivity.promptIfOffline(actCtx);
            }
        }
    };
    /**
     * Held weakly; every use calls get() and skips its work when that returns null.
     */
    public final WeakReference<Activity> activityContext;
    private final VideoTextureSource videoTextureSource;
    private final DiskStore diskStore;
    private final NetworkConnectivity networkConnectivity;
    private final Handler handler;
    /**
     * Worked out once from the media item; it decides both the starting state and whether a URL is
     * ever fetched.
     */
    private final boolean isLocalVideo;
    /**
     * Extension of the local path, or null for remote items; it is sent as LOCAL_VIDEO_FORMAT only
     * when non-null.
     */
    private final String videoFormat;
    private final WeakReference<ViewManager> viewManager;

    protected String videoUrl;

    private MultiSelectKind kind;
    /**
     * Set before the first URL request and not cleared afterwards, so each drawable makes at most
     * one request.
     */
    private boolean isUrlLoading = false;
    /**
     * Volatile because the URL callback writes it and requestPlay reads it, and these may run on
     * different threads.
     */
    private volatile State state = null;

    /**
     * Only THUMBNAIL, URL_READY and PLAYING are assigned in this class; requestPlay throws
     * IllegalStateException on any other value.
     */
    public enum State {
        THUMBNAIL,
        PLAY_REQUESTED,
        URL_READY,
        PLAYING;
    }

    public ThumbnailDrawable(MediaItem mediaItem, Asset.AssetType assetType, TextureSource textureSource, TextureResource textureResource,
            WeakReference<Activity> activityContext, TextureSource videoTextureSource,
            Handler handler, DiskStore diskStore, NetworkConnectivity networkConnectivity,
            WeakReference<ViewManager> viewManager) {

        super(mediaItem, assetType, textureSource, textureResource);
        this.activityContext = activityContext;
        this.videoTextureSource = (VideoTextureSource) videoTextureSource;
        this.diskStore = diskStore;
        this.networkConnectivity = networkConnectivity;
        this.handler = handler;
        isLocalVideo = MediaItemUtil.isLocalMediaItem(mediaItem);
        this.viewManager = viewManager;
        if (isLocalVideo) {
            videoUrl = mediaItem.getLocalPath();
            String extension = null;
            if (videoUrl != null) {
                // For "/media/clip.mp4" the last dot gives "mp4"; a path with no dot leaves the
                // format null.
                int extensionIndex = videoUrl.lastIndexOf(".");
                if (extensionIndex != -1) {
                    extension = videoUrl.substring(extensionIndex + 1);
                }
            }
            videoFormat = extension;
            state = State.URL_READY;
        } else {
            videoFormat = null;
            state = State.THUMBNAIL;
        }
    }

    @Override
    public final void requestDesiredSizeTexture(boolean lastRequestWasCenterCrop, int width, int height) {
        super.requestDesiredSizeTexture(lastRequestWasCenterCrop, width, height);

        // layoutType comes from the superclass; local videos already have their path as URL, so
        // they never fetch.
        if ((layoutType == LayoutType.SINGLE || layoutType == LayoutType.ZOOM) && !isLocalVideo && !isUrlLoading) {
            isUrlLoading = true;
            MediaItem mediaItem = getMediaItem();
            // The width and height passed here may be replaced by the fixed size of the current
            // VideoQuality.
            videoTextureSource.loadVideoURL(mediaItem, width, height, new NetworkExecutor.ResultHandler<String> () {
                @Override
                public void onSuccess(String result) {
                    videoUrl = result;
                    state = State.URL_READY;
                }

                @Override
                public void onFailure(TerminalException terminalException) {
                    // Failure is only logged, so the state stays THUMBNAIL and the URL stays null.
                    GLogger.e(TAG, "Can't get video URL", terminalException);
                }
            });
        }
    }

    public final boolean requestPlay(PlaybackSettings playbackSettings) {
        boolean play = false;
        switch (state) {
        case THUMBNAIL:
        {
            Activity actCtx = activityContext.get();
            // The prompt needs a live activity; if it has been collected, the else branch runs,
            // and startPlay later launches nothing because it finds no activity.
            if (!networkConnectivity.isNetworkConnected() && actCtx != null) {
                actCtx.runOnUiThread(promptOffline);
                break;
            }
            else {
                // Playback can start here with videoUrl still null, in which case the Intent
                // carries no data URI.
                state = State.PLAYING;
                startPlay(playbackSettings);
                play = true;
            }
            break;
        }
        case URL_READY:
            state = State.PLAYING;
            startPlay(playbackSettings);
            play = true;
            break;
        // Already playing: the playback activity is launched again with the new settings.
        case PLAYING:
            startPlay(playbackSettings);
            play = true;
            break;
        default:
            // Reached for PLAY_REQUESTED, which nothing in this class assigns.
            throw new IllegalStateException(state.toString());
        }
        return play;
    }

    protected void startPlay(final PlaybackSettings playbackSettings) {
        // videoUrl and the activity are read when the posted runnable runs, not when it is posted,
        // so a URL that arrives in between is used.
        handler.post(new Runnable() {
                @Override
                public void run() {
                    Activity ctx = activityContext.get();
                    if (ctx != null) {
                        VideoPlaybackInvoker videoPlaybackInvoker = new VideoPlaybackInvoker();
                        // The drawable's current size is truncated to int and used both for the
                        // Intent extras and for the disk thumbnail lookup.
                        videoPlaybackInvoker.run(videoUrl, getMediaItem(),
                                (int) getWidth(), (int) getHeight(),
                                ctx, getTextureResource(),
                                diskStore, videoFormat, playbackSettings,
                                viewManager.get());
                    }
                }
            });
    }

    @Override
    public final MultiSelectKind getKind() {
        // Computed on the first call and cached; cloud is checked before local.
        if (kind == null) {
            if (MediaItemUtil.isCloudMediaItem(this.getMediaItem())) {
                kind = MultiSelectKind.CLOUD_VIDEO;
            } else if (MediaItemUtil.isLocalMediaItem(this.getMediaItem())) {
                // Not allowing videos larger than 5MB
                if (videoUrl != null && new File(videoUrl).length() < 5*1024*1024) {
                    // 5*1024*1024 is 5,242,880 bytes, so a 6,000,000-byte file gives NOT_ALLOWED;
                    // File.length returns 0 for a missing file, which passes this test.
                    kind = MultiSelectKind.LOCAL_VIDEO;
                } else {
                    kind = MultiSelectKind.NOT_ALLOWED;
                }
            }
        }
        // An item that is neither cloud nor local leaves kind null, so NOT_ALLOWED is returned and
        // the check is repeated on the next call.
        return kind == null ? MultiSelectKind.NOT_ALLOWED : kind;
    }

    /**
     * Builds an explicit Intent for a playback activity named by class, filled from the media
     * item, playback settings and current view.
     */
    public static final class VideoPlaybackInvoker {
        private final String intentClassName;

        public VideoPlaybackInvoker() {
            this("com.amazon.gallery.framework.kindle.video.KindleVideoPlaybackActivity");
        }

        /**
         * A null class name makes run do nothing.
         */
        public VideoPlaybackInvoker(String intentClassName) {
            this.intentClassName = intentClassName;
        }

        public final void run(String videoSource, MediaItem mediaItem, int width, int height, Activity ctx, TextureResource texture,
                    DiskStore diskStore, String videoFormat, PlaybackSettings playbackSettings, ViewManager viewManager) {
            if (ctx != null && intentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(ctx, intentClassName);

                if (videoSource != null) {
                    // Uri.encode escapes every reserved character, slashes and colons included, so
                    // the whole source ends up as one encoded string.
                    intent.setData(Uri.parse(Uri.encode(videoSource)));
                }
                intent.putExtra("LAUNCHED_FROM_APP", true);
                intent.putExtra("OBJECT_ID", mediaItem.getObjectId().toString());
                intent.putExtra("WIDTH", width);
                intent.putExtra("HEIGHT", height);

                // The thumbnail path comes from the texture's URI when it has one, otherwise from
                // a JPG asset of the same size, added only if that file exists.
                if (texture instanceof UriResource) {
                    intent.putExtra("THUMBNAIL_PATH", ((UriResource) texture).uri.getPath());
                } else {
                    Asset asset = diskStore.getAsset(mediaItem, width, height, Asset.AssetType.JPG);
                    if (asset != null && asset.getAsset().exists()) {
                        intent.putExtra("THUMBNAIL_PATH", asset.getAsset().getAbsolutePath());
                    }
                }

                if (videoFormat != null) {
                    intent.putExtra("LOCAL_VIDEO_FORMAT", videoFormat);
                }

                // playbackSettings must be non-null; the navigation direction travels as its
                // toString form.
                intent.putExtra("POST_NAV_DIRECTION", playbackSettings.postVideoNavigation.toString());
                intent.putExtra("LOCKED_ORIENTATION", playbackSettings.lockedOrientation);
                // -1 means no header menu, and then the extra is left out.
                if (playbackSettings.headerResource != -1) {
                    intent.putExtra("HEADER_ACTION_MENU_ID",
                            playbackSettings.headerResource);
                }

                if (viewManager != null && viewManager.getViewDescriptor() != null) {
                    ViewDescriptor viewDesc = viewManager.getViewDescriptor();
                    if (viewDesc.collectionType != null) {

                        intent.putExtra("PREVIOUS_COLLECTION_TYPE",
                                viewDesc.collectionType);

                        // Extra collection data is added only for TAG, MEDIA_PROPERTY and
                        // MEDIA_TYPE collections.
                        switch(viewDesc.collectionType) {
                        case TAG:
                            intent.putExtra("PREVIOUS_COLLECTION_TYPE_DATA",
                                    viewDesc.getTag());
                            break;
                        case MEDIA_PROPERTY:
                            intent.putExtra("PREVIOUS_COLLECTION_TYPE_DATA",
                                    viewDesc.mediaProperty);
                            break;
                        case MEDIA_TYPE:
                            intent.putExtra("PREVIOUS_COLLECTION_TYPE_DATA",
                                    viewDesc.mediaType);
                            break;
                        default:
                            break;
                        }
                    }
                    // Added whenever a descriptor exists, even when its collectionType is null.
                    intent.putExtra("COLLECTION_SIZE", viewDesc.collectionSize);
                    intent.putExtra("FOCUSED_INDEX", viewDesc.focusedMediaItemIndex);
                }
                // The result returns to the activity's onActivityResult with request code 777; the
                // zero arguments that follow turn off the transition animation.
                ctx.startActivityForResult(intent, 777);
                ctx.overridePendingTransition(0, 0);
            }
        }
    }
}
