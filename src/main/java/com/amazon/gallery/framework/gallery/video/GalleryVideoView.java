/*
 * Wraps the platform VideoView so that each playback call (start, pause, resume, suspend and
 * stopPlayback) is first passed to every PlaybackListener, in the order they were added, and only
 * then carried out by the view. Listeners therefore hear of a call before the view acts on it.
 */
package com.amazon.gallery.framework.gallery.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video view that tells its playback listeners when playback starts, pauses, resumes, is
 * suspended or stops, before the view does so.
 */
public class GalleryVideoView extends VideoView {
    /**
     * Told of each playback call on the view.
     */
    public interface PlaybackListener {
        void start();

        void pause();

        void resume();

        void suspend();

        void stopPlayback();
    }

    /**
     * The list is copy-on-write, so a listener may add or clear listeners while it is being told.
     * Each loop walks the list as it stood when the call began.
     */
    private final List<PlaybackListener> playbackListeners = new CopyOnWriteArrayList<PlaybackListener>();

    public GalleryVideoView(Context context) {
        super(context);
    }

    public GalleryVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void addPlaybackListener(PlaybackListener listener) {
        playbackListeners.add(listener);
    }

    public final void clearPlaybackListeners() {
        playbackListeners.clear();
    }

    @Override
    public void start() {
        // Listeners are told first. A listener that throws stops the listeners after it and the
        // view's own start.
        for (PlaybackListener listener : playbackListeners) {
            listener.start();
        }
        super.start();
    }

    @Override
    public void pause() {
        for (PlaybackListener listener : playbackListeners) {
            listener.pause();
        }
        super.pause();
    }

    @Override
    public void resume() {
        for (PlaybackListener listener : playbackListeners) {
            listener.resume();
        }
        super.resume();
    }

    @Override
    public void suspend() {
        for (PlaybackListener listener : playbackListeners) {
            listener.suspend();
        }
        super.suspend();
    }

    @Override
    public void stopPlayback() {
        for (PlaybackListener listener : playbackListeners) {
            listener.stopPlayback();
        }
        super.stopPlayback();
    }
}
