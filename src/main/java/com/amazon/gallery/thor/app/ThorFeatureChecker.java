/*
 * Answers the app's feature questions from one profile state fixed at construction. Most features
 * are on only for the parent. The FreeTime state also gets the kids' camera, the transparent
 * header and jump-to-action. Every state other than the parent gets the FreeTime action bar.
 */
package com.amazon.gallery.thor.app;

import android.content.pm.ActivityInfo;

import com.amazon.photos.R;

/**
 * The features of the profile the app runs in: a parent gets the full app; a FreeTime child the
 * plain, always transparent header, the kids' camera and no cloud; a teen or tween the plain
 * header without the cloud.
 */
public final class ThorFeatureChecker implements FeatureChecker {
    /**
     * Final and never read again from anywhere else, so the answers cannot follow a profile
     * switch; that would need a new checker.
     */
    private final ThorFreeTime.ProfileState profileState;

    public ThorFeatureChecker(ThorFreeTime.ProfileState profileState) {
        this.profileState = profileState;
    }

    private boolean isParent() {
        return profileState == ThorFreeTime.ProfileState.PARENT;
    }

    @Override
    public boolean alwaysTransparentHAB() {
        return profileState == ThorFreeTime.ProfileState.FREETIME;
    }

    @Override
    public int getContextMenuResource() {
        // Every profile gets the same context menu and the same orientation.
        return R.menu.gallery_cab_menu;
    }

    @Override
    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    public boolean hasCloudSync() {
        return isParent();
    }

    @Override
    public boolean hasFTUE() {
        return isParent();
    }

    @Override
    public boolean hasFreetimeActionBar() {
        // True for every state except PARENT, FreeTime included.
        return !isParent();
    }

    @Override
    public boolean hasKidsCamera() {
        return profileState == ThorFreeTime.ProfileState.FREETIME;
    }

    @Override
    public boolean hasLeftPanel() {
        return isParent();
    }

    @Override
    public boolean hasNitro() {
        return isParent();
    }

    @Override
    public boolean hasTimeline() {
        return isParent();
    }

    @Override
    public boolean hasWhisperplay() {
        return isParent();
    }

    @Override
    public boolean jumpToAction() {
        return profileState == ThorFreeTime.ProfileState.FREETIME;
    }
}
