package com.amazon.gallery.framework.screensaver.preference;

/**
 * Handed to the settings menus by the screen that shows them, for leaving it.
 */
public interface ExitListener {
}
