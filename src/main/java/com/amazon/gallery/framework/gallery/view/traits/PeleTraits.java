/*
 * Drives fullscreen from layout changes, taps and horizontal scrolls by calling the view manager's
 * enter, exit or toggle fullscreen methods. setViewManager must run before init and before any tap
 * or scroll. onScroll also reads the layout and client rect, so setLayout must be called first.
 * setLayout enters or exits fullscreen from the layout type, and taps toggle it. A slow or
 * motionless horizontal scroll exits when the layout sits at an edge and enters otherwise.
 */
package com.amazon.gallery.framework.gallery.view.traits;

import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.NoOpController;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutEdge;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewStateListener;

import java.util.HashSet;
import java.util.Set;

public class PeleTraits extends NoOpController implements Controller, ViewStateListener {
    private static final String TAG = PeleTraits.class.getName();

    /**
     * Scratch holders reused on each qualifying scroll; edges is cleared before every
     * getLayoutBounds call so stale edges never carry over.
     */
    protected final RectF bounds = new RectF();
    protected final RectF clientRect = new RectF();
    protected final Set<LayoutEdge> edges = new HashSet<LayoutEdge>();
    protected ViewManager viewManager;
    protected Layout layout;
    protected float topOffset;

    public final void setTopOffset(float topOffset) {
        this.topOffset = topOffset;
    }

    public final void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    /**
     * Registers this object for view-state callbacks, so viewManager must already be set or this
     * call fails.
     */
    public final void init() {
        viewManager.addViewStateListener(this);
    }

    @Override
    public final void setLayout(Layout layout) {
        this.layout = layout;
        // The client rect is captured once per layout change and reused by every later onScroll,
        // so it reflects the rect at the time setLayout ran.
        layout.getClientRect(clientRect);
        // ZOOM enters fullscreen and GRID exits it; every other type leaves the current fullscreen
        // state alone.
        switch (layout.getType()) {
            case ZOOM:
                enterFullscreen();
                break;
            case GRID:
                exitFullscreen();
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean onTap(float x, float y) {
        // Taps before any layout is set do nothing; the method always returns false whatever the
        // layout type.
        if (layout != null) {
            LayoutType type = layout.getType();
            switch (type) {
                case ZOOM:
                case SINGLE:
                case MOSAIC:
                    viewManager.toggleFullScreen();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public final void onScroll(ScrollDirection direction, float dx, float dy, float velocity, float totalX, float distance, float y) {
        // While isWhisperPlayModeEnabled reports true, scrolls never change fullscreen state.
        if (viewManager.isWhisperPlayModeEnabled()){
            return;
        }
        // Zero deltas mark a scroll without finger movement; such a scroll is checked against the
        // edges whatever its velocity.
        boolean isNoTouchEvent = (dx == 0 && dy == 0);

        if (direction == ScrollDirection.HORIZONTAL){
            velocity = Math.abs(velocity);
            // The sign of the velocity is dropped, so -12 and 12 both pass, while 0 with movement
            // or anything from 30 up leaves fullscreen untouched.
            if (isNoTouchEvent || (velocity > 0.0f && velocity < 30.0f)){
                edges.clear();
                // Fills bounds and the set of edges the layout currently touches, both read by the
                // test below.
                layout.getLayoutBounds(bounds, edges);
                // Leave fullscreen once the layout is scrolled back to one of its edges
                if ( (edges.contains(LayoutEdge.RIGHT) && distance <= clientRect.width() - bounds.right + layout.getSoftkeybarSize())
                        || (edges.contains(LayoutEdge.LEFT) && bounds.left + distance >= 0.0f)) {
                    // Example for RIGHT: client width 800, bounds.right 1000, softkey bar 0 gives
                    // a limit of -200, so distance -250 exits. For LEFT: bounds.left -300 with
                    // distance 300 reaches 0 and exits.
                    exitFullscreen();
                } else {
                    enterFullscreen();
                }
            }
        }
    }

    private void enterFullscreen(){
        viewManager.enterFullScreen();
    }


    private void exitFullscreen(){
        viewManager.exitFullScreen();
    }


    /**
     * Every view-state callback is a final no-op, so this class changes fullscreen only from
     * layout, tap and scroll input.
     */
    @Override
    public final void onFocusedLost(ViewDescriptor descriptor) { }

    @Override
    public final void onFocusedGained(ViewDescriptor descriptor) { }

    @Override
    public final void onViewStateChange(ViewDescriptor descriptor, boolean isMini) { }

    @Override
    public final void onEnterFullScreen(LayoutType type) { }

    @Override
    public final void onExitFullScreen() { }

    @Override
    public final void onRotation() { }

}
