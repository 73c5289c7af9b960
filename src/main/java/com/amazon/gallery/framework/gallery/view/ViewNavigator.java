package com.amazon.gallery.framework.gallery.view;

/**
 * Navigates back from the current view.
 */
public interface ViewNavigator {
    /**
     * @return true if the back navigation was taken, false if there is nothing to go back to
     */
    boolean navigateBack();
}
