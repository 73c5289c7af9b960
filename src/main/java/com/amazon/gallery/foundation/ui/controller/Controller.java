package com.amazon.gallery.foundation.ui.controller;

import com.amazon.gallery.foundation.ui.layout.Layout;

/**
 * Controller interface is used to listen gestures
 * and translate / zoom model in order to animate rendered layout.
 * <p/>
 * Controller can be set on View.
 * This is means that any received events are immediately transferred to
 * controller.
 */
public interface Controller {

    /**
     * Client can use this method to pass per application specified data to
     * controller classes.
     *
     * @param layout Current layout to work with.
     */
    void setLayout(Layout layout);

    /**
     * @param scrollListener Listener to be notified when
     *                       there is some change in scroll parameters.
     */
    void setScrollListener(ScrollListener scrollListener);


    /**
     * Fired when user double taps.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @return <code>true</code>  to indicate that event is handled.
     */
    boolean onDoubleTap(float x, float y);

    /**
     * Fired when user taps.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @return <code>true</code>  to indicate that event is handled
     */
    boolean onTap(float x, float y);

    /**
     * Fired when user taps using two fingers.
     *
     * @return <code>true</code>  to indicate that event is handled
     */
    boolean onTwoFingerTap();

    /**
     * Fired when user long taps.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @return <code>true</code>  to indicate that event is handled
     */
    boolean onLongTap(float x, float y);

    /**
     * Fired then user starts zooming action.
     *
     * @param xA Coordinates for the first finger.
     * @param yA Coordinates for the first finger.
     * @param xB Coordinates for the second finger.
     * @param yB Coordinates for the second finger.
     * @return <code>true</code>  to indicate that event is handled
     */
    boolean onStartPinch(float xA, float yA, float xB, float yB);

    /**
     * Fired then user performs zooming action.
     *
     * @param xA       Coordinates for the first finger.
     * @param yA       Coordinates for the first finger.
     * @param xB       Coordinates for the second finger.
     * @param yB       Coordinates for the second finger.
     * @param newScale New zoom factor.
     * @return <code>true</code>  to indicate that event is handled
     */
    boolean onPinch(float xA, float yA, float xB, float yB, float newScale);

    /**
     * Fired then user drags the model.
     *
     * @param deltaX Delta translation.
     * @param deltaY Delta translation.
     * @return <code>true</code>  to indicate that event is handled
     */
    boolean onDrag(float deltaX, float deltaY);

    /**
     * Fired when user finishes dragging.
     *
     * @return <code>true</code> to indicate that event is handled
     */
    boolean onDragFinished();

    /**
     * @return Indicates if controller has already received onDrag event and
     *         onDragFinished event hasn't been published yet. This method
     *         can be used to force onDragFinished.
     */
    boolean isDragging();

    /**
     * Fired when user flings.
     *
     * @param weightX Velocity on the X axis.
     * @param weightY Velocity on the Y axis.
     * @return <code>true</code> to indicate that event is handled
     */
    boolean onFling(float weightX, float weightY);

    /**
     * Fired when the user touches the screen
     *
     * @param x X value
     * @param y Y value
     * @return <code>true</code> to indicate that event is handled
     */
    boolean onTouchDown(float x, float y);

    /**
     * Fired when the touch ends
     *
     * @param x X value
     * @param y Y value
     * @return <code>true</code> to indicate that event is handled
     */
    boolean onTouchUp(float x, float y);

    /**
     * Fired when the key is up.
     *
     * @param keyCode Key code
     * @return <code>true</code> to indicate that event is handled.
     */
    boolean onKeyUp(int keyCode);

    /**
     * Fired when the key is down.
     *
     * @param keyCode Key code
     * @return <code>true</code> to indicate that event is handled.
     */
    boolean onKeyDown(int keyCode);

    /**
     * Navigates to certain item in the layout.
     *
     * @param deviceOrientation See {@link android.content.res.Configuration}
     * @param direction         Allows to navigate between items in specified layout direction.
     */
    int navigateTo(int deviceOrientation, NavDirection direction);

}
