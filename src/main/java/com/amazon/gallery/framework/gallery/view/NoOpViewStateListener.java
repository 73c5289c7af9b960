/*
 * Implements ViewStateListener with empty bodies, so every view-state, focus, full-screen, scroll
 * and rotation callback is accepted and ignored. It can fill any place that needs a listener when
 * no reaction is wanted.
 */
package com.amazon.gallery.framework.gallery.view;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;

public class NoOpViewStateListener implements ViewStateListener {
    @Override
    public void onViewStateChange(final ViewDescriptor viewDescriptor, final boolean reset) {
        // NOOP
    }

    @Override
    public void onFocusedLost(final ViewDescriptor focusedViewDescriptor) {
        // NOOP
    }

    @Override
    public void onFocusedGained(final ViewDescriptor focusedViewDescriptor) {
        // NOOP
    }

    @Override
    public void onEnterFullScreen(final LayoutType layoutType) {
        // NOOP
    }

    @Override
    public void onExitFullScreen() {
        // NOOP
    }

    /**
     * The scroll direction, all four content boundaries and both velocities are discarded; nothing
     * is stored or passed on.
     */
    @Override
    public void onScroll(
            final ScrollDirection scrollDirection,
            final float topContentBoundary, final float rightContentBoundary, final float bottomContentBoundary,
            final float leftContentBoundary, final float velocityX, final float velocityY) {

    }

    @Override
    public void onRotation() {
        // NOOP
    }
}
