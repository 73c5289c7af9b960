/*
 * Turns touch gestures into view actions for the view manager's controller, filtering out gestures
 * that touch the soft-key band at the top unless the view is full screen. onGestureHandler checks
 * the gesture against shouldPassGesture and then branches on its type. Drags update a DragState
 * right away on the calling thread. Every other gesture becomes a Runnable handed to
 * viewManager.queueEvent, which calls the matching controller method later.
 */
package com.amazon.gallery.framework.gallery.view;

import android.graphics.PointF;

import com.amazon.gallery.foundation.touch.gestures.listener.GestureListener;
import com.amazon.gallery.foundation.touch.gestures.template.Gesture;
import com.amazon.gallery.foundation.touch.gestures.template.GestureState;

public class ViewGestureManager implements GestureListener {
    protected static final String TAG = ViewGestureManager.class.getName();

    final ViewManager viewManager;
    /**
     * Builds up drag movement from the per-event deltas and is told when the finger lifts; it is
     * built with the same view manager.
     */
    private final DragState dragState;
    private volatile boolean enabled = true;

    ViewGestureManager(ViewManager viewManager) {
        this.viewManager = viewManager;
        this.dragState = new DragState(viewManager);
    }

    @Override
    public final void onGestureHandler(Gesture gesture) {
        // A missing gesture, or a manager whose enabled flag is false, makes no controller call
        // and no drag update.
        if (gesture == null) {
            return;
        } else if (!enabled) {
            return;
        }

        GestureState gestureState = gesture.getGestureState();
        // Gestures without a state, or ones that start or pass through the chrome band, are
        // dropped here.
        if (gestureState != null && shouldPassGesture(gestureState)) {
            Gesture.GestureType gestureType = gesture.getGestureType();
            PointF[] startPoints = gestureState.getStartPoints();
            PointF[] points = gestureState.getCurrentPoints();
            PointF[] prevPoints = gestureState.getPreviousPoints();
            PointF velocity = gestureState.getVelocity();

            switch (gestureType) {
            case DRAG:
                Gesture.TouchType lastTouchType = gestureState.getLastTouchType();
                // A drag whose last touch was UP ends the drag instead of adding another delta.
                if (lastTouchType == Gesture.TouchType.UP) {
                    dragState.onDragFinished();
                } else {
                    // Only the first pointer moves the drag, e.g. previous (100,200) and current
                    // (110,195) give dx=10, dy=-5.
                    float dx = points[0].x - prevPoints[0].x;
                    float dy = points[0].y - prevPoints[0].y;
                    dragState.updateDxDy(dx, dy);
                }
                break;
            case TAP:
                // Coordinates are read into final floats now, because the queued runnable runs
                // later and can only capture final locals.
                final float tugX = points[0].x;
                final float tugY = points[0].y;
                viewManager.queueEvent(new Runnable() {
                    public void run() {
                        viewManager.getController().onTap(tugX, tugY);
                    }
                });
                break;
            case DOUBLE_TAP:
                final float doubleTapX = points[0].x;
                final float doubleTapY = points[0].y;
                viewManager.queueEvent(new Runnable() {
                    public void run() {
                        viewManager.getController().onDoubleTap(doubleTapX, doubleTapY);
                    }
                });
                break;
            case LONG_TAP:
                final float longTapX = points[0].x;
                final float longTapY = points[0].y;
                viewManager.queueEvent(new Runnable() {
                    public void run() {
                        viewManager.getController().onLongTap(longTapX, longTapY);
                    }
                });
                break;
            case FINGER_DOWN:
                final float touchDownX = points[0].x;
                final float touchDownY = points[0].y;
                viewManager.queueEvent(new Runnable() {
                    public void run() {
                        viewManager.getController().onTouchDown(touchDownX, touchDownY);
                    }
                });
                break;
            case FINGER_UP:
                final float touchUpX = points[0].x;
                final float touchUpY = points[0].y;
                viewManager.queueEvent(new Runnable() {
                    public void run() {
                        viewManager.getController().onTouchUp(touchUpX, touchUpY);
                    }
                });
                break;
            case TWO_FINGER_TAP:
                viewManager.queueEvent(new Runnable() {
                    public void run() {
                        viewManager.getController().onTwoFingerTap();
                    }
                });
                break;
            case PINCH:
                // Pinching is ignored while a drag is in progress
                if (!viewManager.getController().isDragging()) {
                    // The scale factor is the ratio of finger spacing now to spacing at the last
                    // event, e.g. 100px before and 120px now give ds=1.2.
                    double previousDist = Math.hypot(prevPoints[1].x - prevPoints[0].x, prevPoints[1].y - prevPoints[0].y);
                    double currentDist = Math.hypot(points[1].x - points[0].x, points[1].y - points[0].y);
                    final float ds = (float)(currentDist / previousDist);
                    final float px1 = points[0].x;
                    final float py1 = points[0].y;
                    final float px2 = points[1].x;
                    final float py2 = points[1].y;
                    // On the first execution of a pinch, onStartPinch is queued ahead of the first
                    // onPinch, so the controller sees the start before any scale step.
                    if (gesture.getExecuteCount() == 1) {
                        viewManager.queueEvent(new Runnable() {
                            public void run() {
                                viewManager.getController().onStartPinch(px1, py1, px2, py2);
                            }
                        });
                    }
                    viewManager.queueEvent(new Runnable() {
                        public void run() {
                            viewManager.getController().onPinch(px1, py1, px2, py2, ds);
                        }
                    });
                }
                break;
            case FLING:
                // Fling uses the gesture velocity rather than any touch point.
                final float velX = velocity.x;
                final float velY = velocity.y;
                viewManager.queueEvent(new Runnable() {
                    public void run() {
                        viewManager.getController().onFling(velX, velY);
                    }
                });
                break;
            }
        }
    }

    /**
     * Prevent the view from reacting to interactions on the chrome unless full screen is enabled.
     * The hit regions are multiplied by 1.5 times to allow a buffer for the gesture starting
     * point
     *
     * @return true if should execute the gesture
     */
    private boolean shouldPassGesture(GestureState gestureState) {
        // Passes when there is no manager or view content, when full screen is on, or when none of
        // the start, current or previous points lie in the chrome band.
        return viewManager == null
                || viewManager.getViewContent() == null
                || viewManager.getViewContent().fullScreenEnabled
                || (!hasPointInChrome(gestureState.getStartPoints())
                && !hasPointInChrome(gestureState.getCurrentPoints())
                && !hasPointInChrome(gestureState.getPreviousPoints()));
    }

    private boolean hasPointInChrome(PointF[] points) {
        if (points != null) {
            // The band reaches 1.5 times the soft-key bar height from the top, e.g. a 48px bar
            // flags any point with y below 72.
            float sketHeight = viewManager.getViewContent().layout.getSoftkeybarSize();
            for (PointF point : points) {
                if (point != null && point.y < sketHeight * 1.5) {
                    return true;
                }
            }
        }
        return false;
    }
}
