/*
 * An immutable set of playback options: the direction to navigate after the video, the screen
 * orientation and an optional header resource. Supplying a header also locks the orientation to
 * landscape.
 */
package com.amazon.gallery.framework.gallery.video;

import android.content.pm.ActivityInfo;

import com.amazon.gallery.foundation.ui.controller.NavDirection;

public final class PlaybackSettings {

    public final NavDirection postVideoNavigation;
    public final int lockedOrientation;
    public final int headerResource;

    public PlaybackSettings(NavDirection postVideoNavigation) {
        this.postVideoNavigation = postVideoNavigation;
        this.lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // -1 marks that there is no header resource.
        this.headerResource = -1;
    }

    public PlaybackSettings(NavDirection postVideoNavigation, int headerResource) {
        this.postVideoNavigation = postVideoNavigation;
        this.lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        this.headerResource = headerResource;
    }

}
