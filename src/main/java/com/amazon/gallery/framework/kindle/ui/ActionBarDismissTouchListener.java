/*
 * Dismisses the given popup on any touch of the view this listener is attached to, and returns
 * false so the touch still reaches that view's own handling.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * {@link View.OnTouchListener} that dismisses the given popup window on touch.
 */
public final class ActionBarDismissTouchListener implements View.OnTouchListener {

    final ActionBar actionBar;

    final PopupWindow popupWindow;

    public ActionBarDismissTouchListener(final ActionBar actionBar, final PopupWindow popupWindow) {
        this.actionBar = actionBar;
        this.popupWindow = popupWindow;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent motionEvent) {
        popupWindow.dismiss();
        return false;
    }
}
