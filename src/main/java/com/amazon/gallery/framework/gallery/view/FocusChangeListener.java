/*
 * Single-method callback that asks the implementer to move focus onto the chrome.
 */
package com.amazon.gallery.framework.gallery.view;

public interface FocusChangeListener {

    public void requestFocusOnChrome();
}
