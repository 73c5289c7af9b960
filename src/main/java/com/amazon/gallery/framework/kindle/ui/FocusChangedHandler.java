/*
 * Moves focus to the chrome view when asked, if one has been assigned; with no chrome set, the
 * request does nothing.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.view.View;

import com.amazon.gallery.framework.gallery.view.FocusChangeListener;

public final class FocusChangedHandler implements FocusChangeListener {
    public View chrome;

    @Override
    public void requestFocusOnChrome() {
        if (chrome != null) {
            chrome.requestFocus();
        }
    }
}
