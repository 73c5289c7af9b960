package com.amazon.photos.display.views;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.photos.Log;
import com.amazon.photos.tween.Channel;
import com.amazon.photos.tween.TweenType;
import com.amazon.photos.tween.Tweener;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class that manages common view functionality, such as fading, height changes and full screen state.
 */
public class ViewHelper {
    private static final String TAG = "ViewHelper";

    /**
     * Milliseconds to do full duration fade in or fade out.
     */
    private static final int FADE_DURATION = 250;
    /**
     * Last fade direction requested per view id (true means fading in). The map is shared by all
     * views, so views need distinct ids. Views without an id share one entry. Cleared by shutdown.
     */
    private static Map<Integer, Boolean> viewStates = new HashMap<>();


    /**
     * Allows for the class to clean up any resources it's acquired.
     */
    public static void shutdown() {
        viewStates.clear();
    }

    /**
     * Fades the given view to completely transparent.  Does nothing if the view is already not visible.
     * @param view to fade out.
     * @param fadeTweener view Tweener to use for animation.
     */
    static void fadeOutView(@NonNull final View view, @NonNull final Tweener fadeTweener) {
        // Fading out only starts from a visible view; fading in always starts.
        if (view.getVisibility() == View.VISIBLE) {
            fadeHelper(view, fadeTweener, 0, false);
        }
    }

    /**
     * Fades the given view to completely opaque.
     * @param view to fade in.
     * @param fadeTweener view Tweener to use for animation.
     */
    static void fadeInView(@NonNull final View view, final Tweener fadeTweener) {
        fadeHelper(view, fadeTweener, 1, true);
    }

    private static void fadeHelper(@NonNull final View view,
                            final Tweener fadeTweener, final int value, final boolean keepVisible) {
        // fades the view's alpha, unless the view is already fading towards the same state.
        final List<Channel> channels = Arrays.asList(new Channel(TweenType.LINEAR, 0L, FADE_DURATION, view.getAlpha(), value));
        final Boolean status = viewStates.get(view.getId());
        // A request in the same direction as the last one is ignored. The entry changes only when
        // the opposite direction is requested.
        if (status != null && status.booleanValue() == keepVisible) {
            return;
        }

        viewStates.put(view.getId(), keepVisible);
        startTween(fadeTweener, channels);
    }


    /**
     * PostExecutes a runnable that sets the visibility of the given view.
     * @param view to set visibility to.
     * @param visibility to be specified.
     */
    public static void postVisibility(final View view, final int visibility) {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    /**
     * Starts a Tween animation on a view.
     * @param fadeTweener android view Tweener to use.
     * @param channels List of Channels (key frames) to perform tween over.
     */
    private static void startTween(final Tweener fadeTweener, final List<Channel> channels) {
        // Aborts the running tween first, so two tweens never drive the same tweener at once.
        if (fadeTweener.isRunning()) {
            fadeTweener.abort();
        }
        fadeTweener.start(channels);
    }

    /**
     * Sets the view's height, bound to the main thread.
     * @param view Android view to adjust.
     * @param height New height in pixels.
     */
    static void updateViewHeight(@NonNull final View view, final int height) {
        view.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the view's thread; the view must have layout params by then.
                view.getLayoutParams().height = height;
                view.requestLayout();
            }
        });
    }

    /**
     * Posts an update of the system UI visibility and the fullscreen flag of the window.
     * @param view A view on the window, used to post the update.
     * @param window the window whose fullscreen flag is set.
     * @param inFullScreen true if full screen otherwise false.
     * @param activity the activity in the window
     * @param showNub whether the navigation nub is shown
     */
    static void setFullScreenState(@NonNull final View view, @NonNull final Window window, final boolean inFullScreen,
                                   final Activity activity, final boolean showNub) {
        final Runnable fullScreenRunnable = new Runnable() {
            @Override
            public void run() {
                final WindowManager.LayoutParams windowLayoutParameters = activity.getWindow().getAttributes();
                Log.d(TAG, "updating fullscreen: isfullScreen:  " + (inFullScreen ? "true": "false") + " ,  shownub  " + (showNub ? "true": "false"));
                // The nub is hidden only when in full screen and showNub is false. Every other
                // combination uses regular mode.
                if (showNub == false && inFullScreen) {
                    // full screen mode without the nub
                     if (!windowLayoutParameters.equals(24)) {
                        windowLayoutParameters.systemUiVisibility = 24;
                     }
                } else {
                    // regular mode
                    if (!windowLayoutParameters.equals(48)) {
                        windowLayoutParameters.systemUiVisibility = 48;
                    }
                }

                // must clear the windows flag since it may have been set else where
                activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // set layout parameters AFTER flags
                activity.getWindow().setAttributes(windowLayoutParameters);

                // The flag was cleared on the activity's window above. It is re-added here only on
                // the window passed in.
                if (inFullScreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        };
         view.post(fullScreenRunnable);
    }
}
