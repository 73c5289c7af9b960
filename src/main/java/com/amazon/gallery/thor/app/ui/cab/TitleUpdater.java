/*
 * Contract for supplying a title and a subtitle that depends on how many items are selected.
 */
package com.amazon.gallery.thor.app.ui.cab;

public interface TitleUpdater {
    String getTitle();

    String getSubTitle(int numberOfItemSelected);
}
