package com.amazon.photos.display;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.amazon.photos.Log;
import com.amazon.photos.display.controller.AbstractController;
import com.amazon.photos.display.gl.GLRenderer;
import com.amazon.photos.display.state.StateManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The GLView is the main entry point for rendering a GL scene. It needs to track multi-touch events and send events to the appropriate controller.
 * Rendering is done on demand by the attached GLRenderer.
 *
 */

public class GLView extends GLSurfaceView {
    private static final String TAG = "GLView";
    private static final int INVALID_POINTER_ID = -1;

    /**
     * Distance in pixels a finger may move from its last recorded point before the gesture counts
     * as movement.
     */
    private static final float TAP_SENSITIVITY = 25.0f;
    /**
     * Only the first two pointers are tracked. A third finger only cancels a two-finger tap.
     */
    static final int MAX_FINGERS = 2;
    /**
     * A release must come this soon after the first finger went down to count as a single or
     * two-finger tap.
     */
    public static final long TAP_TIME_THRESHOLD = 250; // in ms
    /**
     * In single and zoom view a tap waits this long for a second tap before being delivered as a
     * single tap.
     */
    private static final long DOUBLE_TAP_TIME = 300; // in ms
    /**
     * The long tap fires this long after touch-down unless movement, a second finger, a release or
     * a cancel clears it first.
     */
    private static final long LONG_TAP_TIME = 900;   // in ms

    private final GLRenderer renderer;

    /**
     * Slot 0 is the first finger and slot 1 the second. INVALID_POINTER_ID marks an empty slot.
     */
    private final int[] pointerId = new int[MAX_FINGERS];
    private final PointF[] touch = new PointF[MAX_FINGERS];
    private final PointF[] previousTouch = new PointF[MAX_FINGERS];
    private final PointF[] deltaTouch = new PointF[MAX_FINGERS];
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    private StateManager stateManager;
    private boolean isTwoFingerTapInProgress = false;
    private boolean isTapInProgress = false;
    private long touchStartTime = 0;

    private boolean longTap = false;

    /**
     * Finger spacing at the previous and latest two-finger move. Their ratio is the pinch scale,
     * and 0 means no pinch is under way.
     */
    private float previousSpacing = 0.0f;
    private float spacing = 0.0f;

    private boolean sufficientMovement = false; // Gesture only counted if slop acheived, adjusts for shaky hands

    /**
     * Long Tap runnable.  After getting a down action, setup long tap.  After each up or move, cancel that now invalid long tap.  After each up,
     * remove runnable - consumed.
     */
    @CheckForNull
    private Runnable longTapRunnable = null;
    /**
     * A Handler made this way is bound to the looper of the thread that constructs the view, so
     * its runnables run there.
     */
    @NonNull
    private final Handler longTapHandler = new Handler();

    /**
     * Double Tap runnable.  After getting an up action, setup double tap.  If another tap is seen quickly, double tap is cancelled with this
     * runnable.  After calling double tap, set runnable as null - consumed.
     */
    @CheckForNull
    private Runnable doubleTapRunnable = null;
    @NonNull
    private final Handler doubleTapHandler = new Handler();

    /**
     * Depending on the number of actionUp actions in a row (actions which count as taps and trigger double tap runnables) perform different
     * actions.
     */
    private int actionTapCount = 0;

    public GLView(Context context, GLRenderer renderer) {
        super(context);

        this.renderer = renderer;
        renderer.setGlView(this);

        // Asks for 8-bit red, green, blue and alpha, with an 8-bit depth and stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 8, 8);
        setRenderer(renderer);
        // Frames are drawn only on requestRender, so every path that changes the scene has to
        // request one.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Keeps the GL context across pause where the device allows, so GL resources need not be
        // rebuilt each time.
        setPreserveEGLContextOnPause(true);
        // The points are allocated once and then mutated in place for every touch event.
        for (int f = 0; f < MAX_FINGERS; ++f) {
            touch[f] = new PointF();
            previousTouch[f] = new PointF();
            deltaTouch[f] = new PointF();
            pointerId[f] = INVALID_POINTER_ID;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        Log.v(TAG, "onSizeChanged");
        // A zero size is skipped. stateManager must already be set before the first layout.
        if ((width != 0) && (height != 0)) {
            stateManager.setClientArea(new RectF(0.0f, 0.0f, width, height));
            // Swapped dimensions count as a rotation, for example 800x1280 becoming 1280x800. Any
            // other change, the first layout included, counts as initial setup.
            if ((width == oldHeight) && (height == oldWidth)) {
                stateManager.onRotation();
            } else {
                stateManager.onInitialSetup();
            }
        }
    }

    /**
     * Runs after DOUBLE_TAP_TIME. The view mode is read again then, so a mode change during the
     * wait drops the tap.
     */
    private boolean onSingleTapConfirmed(float x, float y) {
        // Only single and zoom views receive the delayed tap, once no double tap followed
        ViewMode viewMode = stateManager.getCurrentState().getViewMode();
        if (viewMode == ViewMode.SINGLE_VIEW || viewMode == ViewMode.ZOOM_VIEW) {
            stateManager.getCurrentController().onTap(x, y);
        }

        return true;
    }

    /**
     * True means the tap went out at once. False leaves the caller to defer it for a possible
     * double tap.
     */
    private boolean onSingleTapUp(@NonNull MotionEvent e) {
        // In SingleView mode we delay OnTap for a double Tap, in all other modes we
        // deliver the tap immediately
        boolean handled;
        ViewMode viewMode = stateManager.getCurrentState().getViewMode();
        if (viewMode != ViewMode.SINGLE_VIEW && viewMode != ViewMode.ZOOM_VIEW) {
            stateManager.getCurrentController().onTap(e.getX(), e.getY());
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    private boolean onDoubleTap(@NonNull MotionEvent e) {
        stateManager.getCurrentController().onDoubleTap(e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Captured once per event. The long-tap runnable keeps this controller even if the state
        // changes before it runs.
        final AbstractController controller = stateManager.getCurrentController();
        final int action = event.getAction();
        // Every event feeds the tracker, including ones ignored during navigation. It is cleared
        // only after a fling.
        velocityTracker.addMovement(event); // Track the finger speed

        // Don't handle any touch events while navigation is active...
        if (!stateManager.isNavigationActive()) {
            final int pointerCount = event.getPointerCount();

            // Masking drops the pointer index, so a down or up of any extra finger matches the
            // POINTER cases.
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // first finger goes down
                final float x = event.getX();
                final float y = event.getY();
                // Clears the smoothing history so the last gesture's motion does not carry into
                // the first move.
                deltaTouch[0].x = deltaTouch[0].y = 0;
                isTwoFingerTapInProgress = false; // A new finger just came down, so assume it isn't a two finger tap gesture just yet..
                sufficientMovement = false; // Some gestures don't consider slop, just started holding still but will prevent single taps until slop is breached.

                touch[0].x = x;
                touch[0].y = y;

                previousTouch[0].x = x;
                previousTouch[0].y = y;

                pointerId[0] = event.getPointerId(0);

                // Notify the controller that the touch is down.  At this time we don't know if it is a tap, double-tap, long tap, or two finger tap..
                controller.onTouchDown(event.getX(), event.getY());

                touchStartTime = System.currentTimeMillis();
                longTap = true;

                // Only one long tap may be pending, so any earlier one is dropped before a new one
                // is posted.
                if (longTapRunnable != null) {
                    longTapHandler.removeCallbacks(longTapRunnable);
                }

                longTapRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Movement and a second finger clear the flag without removing the
                        // runnable, so the flag decides whether it fires.
                        if (longTap) {
                            controller.onLongTap(x, y);
                        }
                    }
                };

                longTapHandler.postDelayed(longTapRunnable, LONG_TAP_TIME);
                isTapInProgress = true; // possible to be a tap or double-tap
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // second finger goes down
                final float x1 = event.getX(1);
                final float y1 = event.getY(1);

                deltaTouch[1].x = deltaTouch[1].y = 0;

                // Exactly two fingers down start a two-finger tap and rule out a long tap.
                if (pointerCount == 2) {
                    isTwoFingerTapInProgress = true; // The two finger tap is only valid until the fingers move
                    longTap = false;
                }
                else {
                    isTwoFingerTapInProgress = false; // A third finger down can't count as a 2 finger tap
                }

                touch[1].x = x1;
                touch[1].y = y1;

                previousTouch[1].x = x1;
                previousTouch[1].y = y1;

                pointerId[1] = event.getPointerId(1);
                break;
            case MotionEvent.ACTION_MOVE:
                // a pointer was moved
                float pinchNewX0 = 0;
                float pinchNewY0 = 0;
                float pinchNewX1 = 0;
                float pinchNewY1 = 0;
                if (pointerCount == 2) {
                    pinchNewX0 = event.getX(0);
                    pinchNewY0 = event.getY(0);
                    pinchNewX1 = event.getX(1);
                    pinchNewY1 = event.getY(1);
                    previousSpacing = spacing;
                    spacing = (float)Math.hypot(pinchNewX1 - pinchNewX0, pinchNewY1 - pinchNewY0);
                    // On the first two-finger move there is no previous spacing, so the scale
                    // starts at 1. Spacing of 100 then 120 gives a scale of 1.2.
                    if (previousSpacing == 0.0f) {
                        previousSpacing = spacing;
                    }
                }
                else {
                    pinchNewX0 = event.getX();
                    pinchNewY0 = event.getY();
                    // A single finger clears the spacing, so the next two-finger move again starts
                    // at scale 1.
                    previousSpacing = spacing = 0.0f;
                }

                boolean withinSlop = true;
                final float deltaX = pinchNewX0 - previousTouch[0].x;
                final float deltaY = pinchNewY0 - previousTouch[0].y;

                // Movement of 15 and 20 pixels gives a length of 25, which is not below
                // TAP_SENSITIVITY and so leaves the slop.
                withinSlop &= PointF.length(deltaX, deltaY) < TAP_SENSITIVITY;

                if (pointerCount == 2) {
                    final float deltaX1 = pinchNewX1 - previousTouch[1].x;
                    final float deltaY1 = pinchNewY1 - previousTouch[1].y;
                    withinSlop &= PointF.length(deltaX1, deltaY1) <= TAP_SENSITIVITY;
                }

                // Sufficient slop?
                if (!withinSlop) {
                    // Stays set until the next ACTION_DOWN, so later small moves are still
                    // delivered.
                    sufficientMovement = true;
                }

                // Until the slop is left, no move is delivered and previousTouch is not updated.
                // Drift therefore adds up from the touch-down point.
                if (!sufficientMovement) {
                    break;
                }

                longTap = false; // Movement happened, assume this is not a tap
                // The first real two-finger movement turns the tap into a pinch. onStartPinch
                // comes before the first onPinch, whose scale is 1.
                if (isTwoFingerTapInProgress) {
                    isTwoFingerTapInProgress = false; // Movement of a finger has cancelled the two finger tap gesture
                    controller.onStartPinch(pinchNewX0, pinchNewY0, pinchNewX1, pinchNewY1);
                    previousSpacing = spacing;
                    previousTouch[0].x = pinchNewX0;
                    previousTouch[0].y = pinchNewY0;
                    previousTouch[1].x = pinchNewX1;
                    previousTouch[1].y = pinchNewY1;
                }

                // Re-bases the start point so the first relative move is 0 instead of a jump the
                // size of the slop.
                if (isTapInProgress) {
                    isTapInProgress = false;
                    previousTouch[0].x = pinchNewX0;
                    previousTouch[0].y = pinchNewY0;
                }

                switch (pointerCount) {
                case 2:
                    controller.onPinch(pinchNewX0, pinchNewY0, pinchNewX1, pinchNewY1, spacing / previousSpacing);
                    previousTouch[1].x = pinchNewX1;
                    previousTouch[1].y = pinchNewY1;
                    break;
                default:
                    // Each delta is 70% the new raw delta and 30% the last smoothed one. For
                    // example, a raw 20 after a smoothed 10 gives 17.
                    float movementSmoothingValue = 0.7f;
                    deltaTouch[0].x = movementSmoothingValue * (pinchNewX0 - previousTouch[0].x) + (1.0f - movementSmoothingValue) * deltaTouch[0].x;
                    deltaTouch[0].y = movementSmoothingValue * (pinchNewY0 - previousTouch[0].y) + (1.0f - movementSmoothingValue) * deltaTouch[0].y;

                    controller.onRelativeMove(deltaTouch[0].x, deltaTouch[0].y);
                    break;
                }
                // Updated after every delivered move, so each delta is measured from the previous
                // event.
                previousTouch[0].x = pinchNewX0;
                previousTouch[0].y = pinchNewY0;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Tap state is left as it is. The next ACTION_DOWN resets it.
                longTap = false;
                pointerId[0] = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // a pointer went up
                longTap = false; // Once a second finger goes down there is no long tap

                // Any lift ends the pinch. onEndPinch is sent even if onStartPinch never was.
                previousSpacing = 0.0f;
                spacing = 0.0f;

                controller.onEndPinch(previousTouch[0].x, previousTouch[0].y, previousTouch[1].x, previousTouch[1].y);

                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int upEventPointerId = event.getPointerId(pointerIndex);

                // When the first finger lifts, slot 0 takes the remaining finger's position so the
                // next single-finger move does not jump.
                if (upEventPointerId == pointerId[0]) {
                    // need to reset id 0
                    final int new0Index = pointerIndex == 0 ? 1 : 0;
                    previousTouch[0].x = event.getX(new0Index);
                    previousTouch[0].y = event.getY(new0Index);
                }

                pointerId[1] = INVALID_POINTER_ID;

                break;
            case MotionEvent.ACTION_UP:
                previousSpacing = 0.0f;
                spacing = 0.0f;
                pointerId[0] = INVALID_POINTER_ID;

                final float x0 = event.getX();
                final float y0 = event.getY();

                longTap = false; // If a finger is lifted, we definitely don't need to process the long tap

                boolean tapProcessed = false;
                // Measured from the first finger's down, so a two-finger tap must end within 250
                // ms of the first touch.
                long actionTime = System.currentTimeMillis() - touchStartTime;
                if (isTwoFingerTapInProgress && actionTime < TAP_TIME_THRESHOLD) {
                    Log.v(TAG, "Two FINGER TAP");
                    actionTapCount = 0; // Finger tap wipes out single finger taps
                    isTwoFingerTapInProgress = false; // You are not a two finger tap anymore...
                    controller.onTwoFingerTap();
                }
                else if (isTapInProgress && actionTime < TAP_TIME_THRESHOLD) {
                    // isTapInProgress is cleared by the first move past the slop, so any drag
                    // rules out a tap.
                    actionTapCount++;

                    tapProcessed = onSingleTapUp(event);

                    // A second quick tap cancels the pending single-tap confirmation. The count
                    // only reaches 2 in single and zoom view, because other modes reset it right
                    // away.
                    if (actionTapCount == 2) {
                        if (doubleTapRunnable != null) {
                            doubleTapHandler.removeCallbacks(doubleTapRunnable);
                            doubleTapRunnable = null;
                        }
                        onDoubleTap(event);
                        actionTapCount = 0;
                    } else {
                        if (!tapProcessed) {
                            // Only the first tap posts the confirmation. It resets the count when
                            // it runs.
                            if (doubleTapRunnable == null) {
                                doubleTapRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        onSingleTapConfirmed(x0, y0);
                                        actionTapCount = 0;
                                        doubleTapRunnable = null;
                                    }
                                };

                                doubleTapHandler.postDelayed(doubleTapRunnable, DOUBLE_TAP_TIME);
                            }
                        } else {
                            if (doubleTapRunnable != null) {
                                doubleTapHandler.removeCallbacks(doubleTapRunnable);
                                doubleTapRunnable = null;
                            }
                            actionTapCount = 0;
                        }
                    }
                }
                else {
                    // A slow or dragged release cancels any pending single tap and restarts
                    // counting.
                    actionTapCount = 0;
                    if (doubleTapRunnable != null) {
                        doubleTapHandler.removeCallbacks(doubleTapRunnable);
                        doubleTapRunnable = null;
                    }
                }

                // Every release not delivered at once as a tap sends a fling, in pixels per
                // second, including deferred and double taps.
                if (!tapProcessed) {
                    velocityTracker.computeCurrentVelocity(1000);

                    controller.onFling(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    velocityTracker.clear();
                }

                // The flag is already false. Removing the runnable also frees the pending post.
                if (longTapRunnable != null) {
                    longTapHandler.removeCallbacks(longTapRunnable);
                }

                controller.onTouchUp(x0,y0);
                break;
            default:
                break;
            } // switch (event.getAction())

            // Needed because the view renders only when dirty.
            requestRender();
        } // if (!isNavigationActive)

        // Always true, so the rest of the gesture keeps arriving, even while navigation is active.
        return true;
    }

    public void onFrame() {
        stateManager.getCurrentController().onFrame();
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    /**
     * Must be set before layout, touch or onFrame, since all of them use it without a null check.
     */
    public void setStateManager(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void requestRender() {
        super.requestRender();
    }
}
