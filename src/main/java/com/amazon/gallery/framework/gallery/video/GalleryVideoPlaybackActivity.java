/*
 * Hosts a full-screen video player that plays either a URI passed in the launching intent or a
 * stream URL fetched over the network for an object ID. The player's callbacks drive the loading
 * UI, the audio focus and the volume. Three timers are started and stopped through atomic flags,
 * and the playing time is added up by the playback listener and reported on stop. A horizontal
 * fling or an error sets how the activity finishes and which direction it reports back to its
 * caller. Subclasses supply the profiler and the REST client, and can replace the controller, the
 * error handling and the captions.
 */
package com.amazon.gallery.framework.gallery.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;
import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.gallery.metrics.VideoEvent;
import com.amazon.gallery.framework.gallery.video.captioning.GalleryCaptioningManager;
import com.amazon.gallery.framework.gallery.video.player.ErrorCodeResolver;
import com.amazon.gallery.framework.gallery.video.player.VideoQuality;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.operations.GetMediaItemURLOperation;
import com.amazon.photos.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract activity, which plays a video.
 *
 */
public abstract class GalleryVideoPlaybackActivity extends BeanAwareActivity
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    private static final String TAG = GalleryVideoPlaybackActivity.class.getName();

    private Timer preloadTimer;
    private Timer initialBufferingTimer;

    protected ComponentProfiler profiler;

    private MediaPlayer mediaPlayer;
    private ProgressBar progress;

    private RestClient restClient;
	
    public GalleryVideoView videoView;
    public GalleryMediaController controller;

    protected boolean errorOccurred = false;
    private String postNavigation;
    private int stopPosition;
    private ImageView playButton;

    private float screenDensity;

    ImageView thumbnail;
    private Timer rebufferingTimer;

    /**
     * Each flag records whether its timer is running, so the matching "ended" method stops a timer
     * at most once even when onPrepared, the info listener and finish all try to stop it.
     */
    private final AtomicBoolean isPreloading = new AtomicBoolean(false);
    private final AtomicBoolean isInitialBuffering = new AtomicBoolean(false);
    private final AtomicBoolean isRebuffering = new AtomicBoolean(false);

    GestureDetector gestureDetector;
    private final GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The horizontal distance must exceed 150 density-independent pixels, e.g. 300 px at
            // density 2.0; shorter flings return false and fall through to the normal tap
            // handling.
            if (Math.abs(e2.getAxisValue(MotionEvent.AXIS_X) - e1.getAxisValue(MotionEvent.AXIS_X)) > 150*screenDensity) {
                setPostNavigation(velocityX > 0 ? NavDirection.RIGHT : NavDirection.LEFT);
                finish();

                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Adds up the wall time spent playing across pauses and resumes, and reports it when playback
     * stops. The playing flag keeps a repeated pause or suspend from adding the same span twice.
     * For example, start at 1000 ms, pause at 4000, resume at 5000 and stop at 7000 report 5000
     * ms.
     */
    private final GalleryVideoView.PlaybackListener defaultPlaybackListener = new GalleryVideoView.PlaybackListener() {

        private boolean playing;
        private long resumeTimestamp;
        private long playTime;

        @Override
        public void start() {
            setPlayButtonVisibility(View.GONE);

            // mediaPlayer is only set in onPrepared, so a start before preparation skips the focus
            // request; onPrepared requests focus itself.
            if (mediaPlayer != null) {
                requestAudioFocus();
            }

            // Checked before the view starts playing, so the start event is counted only when
            // playback is not already running.
            if (!videoView.isPlaying()) {
                logVideoStartPlaying();
            }

            resumeTimestamp = SystemClock.uptimeMillis();
            playing = true;

            GLogger.i(TAG, "Video start");
        }

        @Override
        public void pause() {
            setPlayButtonVisibility(View.VISIBLE);

            if (playing) {
                playTime += SystemClock.uptimeMillis() - resumeTimestamp;
                playing = false;
            }

            GLogger.i(TAG, "Video pause");
        }

        @Override
        public void resume() {
            resumeTimestamp = SystemClock.uptimeMillis();
            playing = true;

            GLogger.i(TAG, "Video resume");
        }

        @Override
        public void suspend() {
            if (playing) {
                playTime += SystemClock.uptimeMillis() - resumeTimestamp;
                playing = false;
            }

            GLogger.i(TAG, "Video suspend");
        }

        @Override
        public void stopPlayback() {
            if (playing) {
                playTime += SystemClock.uptimeMillis() - resumeTimestamp;
                playing = false;
            }
            logVideoEndPlaying(playTime);

            GLogger.i(TAG, "Video stop playback");
        }
    };

    private final MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            int text = R.string.adrive_gallery_video_media_error_unknown;

            GLogger.e(TAG, "MediaPlayer err: %d, extra: %d", what, extra);

            if (getIntent().getStringExtra("LOCAL_VIDEO_FORMAT") != null) {
                logPlayError();
            }

            // A nonzero extra code is more specific and takes precedence. For example, what =
            // MEDIA_ERROR_UNKNOWN with extra = MEDIA_ERROR_IO is reported as an I/O error.
            switch (extra == 0 ? what : extra) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    ErrorCodeResolver.trackEvent(VideoEvent.MEDIA_ERROR_SERVER_DIED);
                    text = R.string.adrive_gallery_video_media_error_server_died;
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    ErrorCodeResolver.trackEvent(VideoEvent.MEDIA_ERROR_MALFORMED);
                    text = R.string.adrive_gallery_video_media_error_malformed;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    ErrorCodeResolver.trackEvent(VideoEvent.MEDIA_ERROR_UNKNOWN);
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    ErrorCodeResolver.trackEvent(VideoEvent.MEDIA_ERROR_UNSUPPORTED);
                    text = R.string.adrive_gallery_video_media_error_unsupported;
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    ErrorCodeResolver.trackEvent(VideoEvent.MEDIA_ERROR_IO);
                    text = R.string.adrive_gallery_video_media_error_io;
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    ErrorCodeResolver.trackEvent(VideoEvent.MEDIA_ERROR_TIMED_OUT);
                    text = R.string.adrive_gallery_video_media_error_timed_out;
                    break;
                default:
                    ErrorCodeResolver.trackEvent(VideoEvent.UNEXPECTED_ERROR);
                    break;
            }

            // Under MediaPlayer's contract, returning false makes the completion listener run
            // next; onCompletion then sees errorOccurred and finishes the activity.
            return displayErrorDialogue(text);
        }
    };

    protected static void logPlayError() {

    }

    public void logVideoStartPlaying() {
        profiler.trackEvent(VideoEvent.StartVideo);
    }

    public void logVideoEndPlaying(long totalPlayingTime) {
        profiler.trackTimer(VideoEvent.EndVideo, totalPlayingTime);
    }

    public GalleryVideoPlaybackActivity(BeanFactory factory) {
        super(factory);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The timers are created and the preload timer is started before super.onCreate, so the
        // preload measurement includes the rest of activity setup.
        profiler = new ComponentProfiler(getProfiler(), VideoEvent.class);
        preloadTimer = profiler.newTimer(VideoEvent.StartPlayingVideo);
        initialBufferingTimer = profiler.newTimer(VideoEvent.PreloadVideo);
        rebufferingTimer = profiler.newTimer(VideoEvent.RebufferVideo);
        ErrorCodeResolver.metrics = profiler;

        isPreloading.set(true);

        preloadTimer.start();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_playback);

        progress = (ProgressBar) findViewById(R.id.loading);

        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        String thumbnailPath = getIntent().getStringExtra("THUMBNAIL_PATH");
        if (thumbnailPath != null) {
            final File file = new File(thumbnailPath);
            if (file.exists()) {
                // The thumbnail is decoded off the main thread and shown as a placeholder until
                // onPrepared hides it.
                new AsyncTask<File, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(File... files) {
                        return BitmapFactory.decodeFile(files[0].getAbsolutePath());
                    }

                    @Override
                    protected void onPostExecute(Bitmap bm) {
                        thumbnail.setImageBitmap(bm);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
            }
        }
        postNavigation = getIntent().getStringExtra("POST_NAV_DIRECTION");

        // -1 means the extra is absent, and the orientation is left unchanged.
        int requestedOrientation = getIntent().getIntExtra("LOCKED_ORIENTATION", -1);
        if (requestedOrientation != -1) {
            setRequestedOrientation(requestedOrientation);
        }

        final View videoBackground = findViewById(R.id.video_background);
        videoView = (GalleryVideoView) findViewById(R.id.videoView);
        controller = createController();

        Uri intentData = getIntent().getData();
        // The initial buffering timer only starts when a URI was supplied; the network branch
        // starts it after the URL arrives.
        videoView.setVideoURI(intentData);
        if (intentData != null) {
            logBufferStarted();
        }

        videoView.setMediaController((MediaController) controller);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(onErrorListener);
        videoView.setOnCompletionListener(this);
        videoView.addPlaybackListener(defaultPlaybackListener);

        gestureDetector = new GestureDetector(this, listener);

        // Every touch is consumed. On ACTION_UP the controller is toggled even when the same
        // gesture was a fling that already called finish.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toggleController();
                }
                return true;
            }
        };

        videoView.setOnTouchListener(touchListener);
        videoBackground.setOnTouchListener(touchListener);

        playButton = (ImageView) findViewById(R.id.video_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.start();
            }
        });

        screenDensity = getResources().getDisplayMetrics().density;

        // With a data URI the video plays directly; otherwise the stream URL is requested for the
        // OBJECT_ID extra.
        if (getIntent().getData() != null) {
		
            if  (getIntent().hasExtra("LAUNCHED_FROM_APP")) {
                // The captions source is the path of the video URI itself. The default
                // getCaptioningManager returns null, so captions only apply in subclasses that
                // override it.
                String captionsPath = getIntent().getData().getPath();
                GalleryCaptioningManager gcm = getCaptioningManager();
                if (gcm != null) {
                    gcm.setSubtitleSource(videoView, captionsPath);
                }
            }

            videoView.start();

        } else {
            restClient = getRestClient();

            Intent intent = getIntent();
            String objectId = intent.getStringExtra("OBJECT_ID");
            // The width and height come from the intent and default to 720p; the quality switch
            // below replaces both when the current quality is 720p, 480p or 360p.
            int forcedWidth = intent.getIntExtra("WIDTH", VideoQuality._720P.getWidth());
            int forcedHeight = intent.getIntExtra("HEIGHT", VideoQuality._720P.getHeight());
            ObjectID oid = ObjectID.parseString(objectId);

            NetworkExecutor.ResultHandler urlHandler = new NetworkExecutor.ResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    final String url = (String) result;
                    // Both outcomes are posted to the video view so that setVideoURI and start run
                    // on the UI thread, whatever thread the network executor calls back on.
                    videoView.post(new Runnable() {
                        @Override
                        public void run() {
                            onURLLoadSuccess(url);
                        }
                    });
                }

                @Override
                public void onFailure(TerminalException ex) {
                    videoView.post(new Runnable() {
                        @Override
                        public void run() {
                            onURLLoadFailure();
                        }
                    });
                }
            };

            try {
                switch (VideoQuality.CURRENT_QUALITY) {
                    case _720P:
                    case _480P:
                    case _360P:
                        forcedWidth = VideoQuality.CURRENT_QUALITY.getWidth();
                        forcedHeight = VideoQuality.CURRENT_QUALITY.getHeight();
                        break;
                }

                GetMediaItemURLOperation action = restClient.getMediaItemURLOperation(
                                oid, SennaMediaType.VIDEO, forcedWidth, forcedHeight, ScaleMode.SCALE_TO_FIT);

                NetworkExecutor.getInstance().executeForeground(action, urlHandler);
            } catch (InvalidParameterException e) {
                GLogger.e(TAG, "Can't get video URL", e);
            }
        }
    }

    protected final void onURLLoadSuccess(String result) {
        // The initial buffering timer starts after start() here, once the real URL is known.
        videoView.setVideoURI(Uri.parse(result));
        videoView.start();
        logBufferStarted();
    }

    protected final void onURLLoadFailure() {
        //stream invalid video if the api fails
        videoView.setVideoURI(Uri.parse("http://127.0.0.1/invalid.mp4"));
        videoView.start();
    }

    protected GalleryMediaController createController() {
        return new GalleryMediaControllerDefaultImpl(this);
    }

    protected final void toggleController() {
        final MediaController controller = (MediaController) this.controller;
        if (controller.isShowing()) {
            controller.hide();
        } else {
            controller.show();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation ends the preload, initial buffering and any rebuffering measurements; each
        // call stops its timer only if it is still running.
        logPreloadEnded();
        logBufferEnded();
        logRebufferEnded();

        mediaPlayer = mp;

        requestAudioFocus();

        progress.setVisibility(View.GONE);
        // The thumbnail is cleared 400 ms later, so it stays over the video surface briefly while
        // the first frames render.
        thumbnail.postDelayed(new Runnable() {
            @Override
            public void run() {
                thumbnail.setImageURI(null);
                thumbnail.setVisibility(View.GONE);
            }
        }, 400);

        videoView.post(new Runnable() {
            @Override
            public void run() {
                controller.show();
            }
        });

        // The listener is attached to the prepared player, so rebuffering is tracked only after
        // preparation. It returns false so the info event is not marked as handled.
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                        logRebufferStarted();
                        progress.setVisibility(View.VISIBLE);
                        break;
                    }
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        logRebufferEnded();
                        rebufferingTimer.stop();
                        isRebuffering.set(false);
                        progress.setVisibility(View.GONE);
                    }
                }

                return false;
            }
        });
    }

    private void requestAudioFocus() {
        GLogger.i(TAG, "Request audio focus");

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The request is for the music stream with permanent gain. Full volume is restored only on
        // a grant; a refusal is just logged and the volume is left as is.
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            GLogger.i(TAG, "Audio focus requested and gain");
            setVolume(1f, 1f);
        } else {
            GLogger.e(TAG, "Couldn't gain audio focus with result %d", result);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // if we encountered an error playing media, close this activity
        if (errorOccurred) {
            finish();
        }
    }

    @Override
    public void onResume() {
        videoView.resume();
        // stopPosition is 0 until a pause saves the position, so the first resume seeks to the
        // start.
        videoView.seekTo(stopPosition);

        super.onResume();
    }

    @Override
    public void onPause() {
        // The position is saved only while playing, so a paused video keeps the position saved at
        // its earlier pause.
        if (videoView.isPlaying()) {
            pause();
        }

        super.onPause();
    }

    /**
     * Shared by onPause and a permanent audio focus loss; the position is saved before pausing so
     * onResume can seek back to it.
     */
    private void pause() {
        stopPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    protected final void setPostNavigation(NavDirection navDirection) {
        this.postNavigation = navDirection.toString();
    }

    @Override
    public void finish() {
        // Ending the timers here records partial durations when the user leaves before preparation
        // or during a rebuffer.
        logPreloadEnded();
        logRebufferEnded();
        logBufferEnded();

        setResult(RESULT_OK, createPostNavIntent());
        super.finish();
        // The transition must be set after super.finish to take effect. LEFT and RIGHT slide in
        // opposite directions, and any other value, including null, gets no animation.
        if (NavDirection.LEFT.toString().equals(postNavigation)) {
            this.overridePendingTransition(R.anim.rtl_animation_enter, R.anim.rtl_animation_exit);
        } else if (NavDirection.RIGHT.toString().equals(postNavigation)) {
            this.overridePendingTransition(R.anim.ltr_animation_enter, R.anim.ltr_animation_exit);
        } else {
            this.overridePendingTransition(0, 0);
        }
    }

    protected Intent createPostNavIntent() {
        Intent intent = new Intent();
        // Reports the last direction, either from the intent extra or from a fling, to the caller
        // through the result set in finish.
        intent.putExtra("POST_NAV_DIRECTION", postNavigation);
        
        return intent;
    }

    @Override
    public void onDestroy() {
        // Playback listeners are cleared only after stopPlayback, so the default listener is still
        // registered while playback stops and the play time is reported.
        videoView.stopPlayback();
        videoView.clearPlaybackListeners();
        controller.clearListeners();

        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A permanent loss pauses and mutes, a transient loss only mutes, a duckable loss drops to
        // 10 percent, and a gain restores full volume. Any other codes are ignored.
        switch (focusChange) {
            case (AudioManager.AUDIOFOCUS_GAIN): {
                GLogger.i(TAG, "Audio focus gain");

                setVolume(1f, 1f);
                break;
            }

            case (AudioManager.AUDIOFOCUS_LOSS): {
                GLogger.i(TAG, "Audio focus loss unbounded, pausing playback");

                pause();
                setVolume(0f, 0f);
                break;
            }

            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT): {
                GLogger.i(TAG, "Audio focus loss transient");

                setVolume(0f, 0f);
                break;
            }

            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK): {
                GLogger.i(TAG, "Audio focus loss, can duck");

                setVolume(0.1f, 0.1f);
                break;
            }
        }
    }

    /**
     * Does nothing before onPrepared has stored a player. An IllegalStateException from a player
     * in the wrong state is logged instead of propagated.
     */
    private void setVolume(float leftVolume, float rightVolume) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(leftVolume, rightVolume);
            } catch (IllegalStateException e) {
                GLogger.ex(TAG, "Can't adjust mediaplayer volume", e);
            }
        }
    }

    /**
     * Subclasses can override this to show a message for the string resource. Whatever they return
     * becomes onError's result, which decides whether the completion path finishes the activity.
     */
    protected boolean displayErrorDialogue(int resourceID) {
        errorOccurred = true;
        // A default implementation
        return false;
    }

    protected final void setPlayButtonVisibility(int visibility) {
        playButton.setVisibility(visibility);
    }

    /**
     * The return value tells whether a running timer was actually stopped.
     */
    private boolean logPreloadEnded() {
        if (isPreloading.compareAndSet(true, false)) {
            preloadTimer.stop();
            return true;
        }

        return false;
    }

    private void logBufferStarted() {
        isInitialBuffering.set(true);
        initialBufferingTimer.start();
    }

    private boolean logBufferEnded() {
        if (isInitialBuffering.compareAndSet(true, false)) {
            initialBufferingTimer.stop();
            return true;
        }

        return false;
    }

    /**
     * The timer is started before the flag is set.
     */
    protected final void logRebufferStarted() {
        rebufferingTimer.start();
        isRebuffering.set(true);
    }

    protected final boolean logRebufferEnded() {
        if (isRebuffering.compareAndSet(true, false)) {
            rebufferingTimer.stop();
            return true;
        }

        return false;
    }

    protected abstract Profiler getProfiler();
    protected abstract RestClient getRestClient();

    /**
     * Returns null by default, which turns captions off.
     */
    protected GalleryCaptioningManager getCaptioningManager() {
        return null;
    }
}
