/*
 * Shared base for the screen saver's options menu. It holds the menu view, the pause button, the
 * chosen style and speed, and a flag that records whether the menu is showing. Callers toggle the
 * menu through manageMenu, which records the window and pause state, then shows or closes the menu
 * and asks the subclass to refresh its buttons. Subclasses supply the views and their own
 * lifecycle responses. A 60-second auto-hide task on the main thread handler closes the menu
 * unless addAutoHideCallback re-arms it.
 */
package com.amazon.gallery.framework.screensaver.preference;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.amazon.gallery.framework.screensaver.ScreenSaverContainer;
import com.amazon.gallery.framework.screensaver.ScreenSaverMode;
import com.amazon.gallery.framework.screensaver.metrics.PreferenceTracker;
import com.amazon.photos.R;

public abstract class SettingsMenuManager {

    protected final ScreenSaverPreferences screenSaverPreferences;
    protected final Handler mainThreadHandler;
    protected final ScreenSaverMode screenSaverMode;
    protected final PreferenceTracker preferenceTracker;
    protected final LayoutInflater layoutInflater;

    protected Window window;

    protected Context context;

    private boolean speedChanged = false;
    private boolean styleChanged = false;
    /**
     * True between showMenu and closeMenu. It picks the branch in manageMenu and guards both
     * closeMenu and addAutoHideCallback.
     */
    protected boolean optionsDisplayed = false;
    /**
     * While false, each manageMenu call that opens the menu reloads the three value arrays below.
     */
    protected boolean menuCreated = false;

    protected Button pauseButton;
    /**
     * A subclass must assign this before the menu is shown or closed, because showMenu and
     * closeMenu use it without a null check.
     */
    protected View optionsMenu;

    /**
     * Copied from the container on every manageMenu call. setPauseButtonText picks the Resume or
     * Pause label from it.
     */
    protected boolean paused;

    protected SlideStyle style;
    protected SlideSpeed speed;

    protected SlideStyle[] styleValues;
    protected SlideSpeed[] speedValues;
    protected StartTime[] startTimeValues;

    /**
     * Posted on the main thread handler by addAutoHideCallback. When it fires it closes the menu,
     * which does nothing if the menu is already closed.
     */
    protected final Runnable autoHideTask = new Runnable() {

        @Override
        public void run() {
            closeMenu();
        }
    };

    public SettingsMenuManager(final Context context, final ScreenSaverPreferences screenSaverPreferences,
            final Handler mainThreadHandler, final ScreenSaverMode screenSaverMode, final PreferenceTracker preferenceTracker) {

        this.context = context;
        this.screenSaverPreferences = screenSaverPreferences;
        this.mainThreadHandler = mainThreadHandler;
        this.screenSaverMode = screenSaverMode;
        this.preferenceTracker = preferenceTracker;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final SlideSpeed getSpeed() {
        return speed;
    }

    public final SlideStyle getStyle() {
        return style;
    }

    public final boolean isSpeedChanged() {
        return speedChanged;
    }

    public final boolean isStyleChanged() {
        return styleChanged;
    }

    /**
     * Override if you want to respond to the KeyEvent#KEYCODE_MENU event
     */
    public abstract void onMenuKeyDown(ScreenSaverContainer container, Window window);

    /**
     * Override if you want to respond to the onResume event
     */
    public abstract void onResume(ScreenSaverContainer container, Window window);

    public void onDestroy() {
        // no op
    }

    /**
     * Will either show or hide the menu based off current state
     *
     * @param container
     */
    public final void manageMenu(final ScreenSaverContainer container, final Window window) {
        this.window = window;
        // Read fresh on each call so the pause label matches the container's state at the moment
        // the menu opens.
        paused = container.isScreensaverPaused();

        if (!optionsDisplayed) {
            if (!menuCreated) {
                this.styleValues = SlideStyle.values();
                this.speedValues = SlideSpeed.values();
                this.startTimeValues = StartTime.values();
            }

            // refreshButtons runs after the visibility change in both branches, so subclasses see
            // the updated optionsDisplayed flag.
            showMenu();
            refreshButtons();
        } else {
            closeMenu();
            refreshButtons();
        }
    }

    protected abstract void refreshButtons();

    /**
     * Show the menu with animation
     */
    protected void showMenu() {

        optionsMenu.setVisibility(View.VISIBLE);
        // The animation is attached to the view and plays on its next draw. animate().setDuration
        // only sets the property animator's duration to 400 ms.
        final Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.transition_slide_up_fade_in);
        optionsMenu.setAnimation(slideDown);
        optionsMenu.animate().setDuration(400);
        // Focus goes to the menu so key input lands in it. Subclasses may move focus further.
        optionsMenu.requestFocus();
        optionsDisplayed = true;
    }

    /**
     * Close menu with animation
     */
    protected void closeMenu() {
        // This guard turns repeated calls into a no-op, such as the auto-hide task firing after a
        // manual close.
        if (optionsDisplayed) {
            final Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.transition_slide_down_fade_out);
            optionsMenu.setAnimation(slideUp);
            optionsMenu.animate().setDuration(400);
            // GONE, unlike INVISIBLE, also removes the menu from layout.
            optionsMenu.setVisibility(View.GONE);
            optionsDisplayed = false;
        }
    }

    /**
     * After removing the runnable for the auto hide task we start a new one
     * this will have the menu show for 60 seconds
     */
    public void addAutoHideCallback() {
        // Does nothing while the menu is closed, so no timer is armed for a hidden menu.
        if (optionsDisplayed) {
            // Removing first leaves at most one pending task, so each call restarts the full 60 ×
            // 1000 = 60 000 ms countdown.
            mainThreadHandler.removeCallbacks(autoHideTask);
            mainThreadHandler.postDelayed(autoHideTask, 60 * 1000L);
        }
    }

    public void removeAutoHideCallback() {

        // Cancels any pending auto-hide, so the menu stays open until something else closes it.
        mainThreadHandler.removeCallbacks(autoHideTask);
    }

    /**
     * Records where the user came from when opening settings. It is passed to the preference
     * tracker, as SlideShowMenuSettings does with FROM_SLIDESHOW.
     */
    public enum SettingsEntryType {

        FROM_RUNNING_SCREENSAVER, FROM_SCREEN_SAVER_SETTINGS, FROM_SET_AS_SCREEN_SAVER, FROM_SLIDESHOW
    }

    /**
     * change buttons text for Pause if playing and for Resume if paused
     */
    final protected void setPauseButtonText() {
        // Skipped when a subclass has not created a pause button.
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setText(R.string.adrive_gallery_firetv_resume_slideshow);
            } else {
                pauseButton.setText(R.string.adrive_gallery_firetv_pause_slideshow);
            }
        }
    }

}
