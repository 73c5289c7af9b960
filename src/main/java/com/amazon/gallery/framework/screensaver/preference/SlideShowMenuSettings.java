/*
 * Options menu used during a slideshow. It ignores the menu-key, resume and button-refresh hooks
 * and adds behaviour only when the menu opens. Opening records the slideshow entry with the
 * preference tracker, runs the base show animation, then labels and focuses the pause button.
 */
package com.amazon.gallery.framework.screensaver.preference;

import android.content.Context;
import android.os.Handler;
import android.view.Window;

import com.amazon.gallery.framework.screensaver.ScreenSaverContainer;
import com.amazon.gallery.framework.screensaver.ScreenSaverMode;
import com.amazon.gallery.framework.screensaver.metrics.PreferenceTracker;

public class SlideShowMenuSettings extends SettingsMenuManager {

    private static final String TAG = SlideShowMenuSettings.class.getName();
    private final ExitListener exitListener;

    public SlideShowMenuSettings(final Context context, final ScreenSaverPreferences screenSaverPreferences,
            final Handler mainThreadHandler, final ScreenSaverMode screenSaverMode, final ExitListener exitListener,
            final PreferenceTracker preferenceTracker) {

        super(context, screenSaverPreferences, mainThreadHandler, screenSaverMode, preferenceTracker);
        this.exitListener = exitListener;
    }

    @Override
    public final void onResume(final ScreenSaverContainer container, final Window window) {
        // no op
    }

    @Override
    public final void onMenuKeyDown(final ScreenSaverContainer container, final Window window) {
        // no op
    }

    @Override
    protected final void refreshButtons() {
        // no op
    }

    @Override
    protected final void showMenu() {
        // Tracked before showing, so each open through manageMenu is counted once.
        preferenceTracker.trackSettingsEntry(SettingsEntryType.FROM_SLIDESHOW);
        super.showMenu();
        setPauseButtonText();
        // Moves focus from the whole menu, which the base method focused, to the pause button.
        // pauseButton must be assigned by now, since it is used here without a null check.
        pauseButton.requestFocus();
    }

}
