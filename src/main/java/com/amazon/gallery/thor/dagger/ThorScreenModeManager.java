/*
 * Switches an activity between normal and full-screen layouts with system UI flags and window
 * flags. init must run first: it lays the window out under the system bars and stores the content
 * view. Every later setScreenMode call uses that stored content view, so calling setScreenMode
 * first throws a NullPointerException. The stored view belongs to the last activity passed to
 * init.
 */
package com.amazon.gallery.thor.dagger;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.gallery.framework.kindle.amazon.ScreenModeManager;

public final class ThorScreenModeManager implements ScreenModeManager {

    View contentView;

    @Override
    public final void init(Activity activity) {
        // Layout flags let content extend under the status and navigation bars, so switching modes
        // later does not resize the content.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        contentView = activity.findViewById(android.R.id.content);
    }

    @Override
    public final void setScreenMode(final ScreenMode screenMode, final Activity activity) {
        switch (screenMode) {
            case NORMAL: {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                final Window window = activity.getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                // Clears only the fullscreen bit and keeps every other window flag.
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setAttributes(attrs);
                break;
            }
            case FULL_SCREEN: {
                // Hides both bars. Without the immersive flag, the next user touch brings them
                // back.
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                enableFullScreen(activity);
                break;
            }
            case SUPER_FULL_SCREEN: {
                // Adding immersive keeps the bars hidden during normal touches, so they only show
                // after an edge swipe.
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
                enableFullScreen(activity);
                break;
            }
        }
    }

    /**
     * Sets the fullscreen window flag on top of the existing flags and applies them again, since
     * changes to the attributes object take effect only through setAttributes.
     */
    private static void enableFullScreen(final Activity activity) {
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams flags = window.getAttributes();
        flags.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(flags);
    }

}
