/*
 * Routes event-bus messages to whichever context bar is currently active. Bars are registered by
 * class key. Push events stack them, pop events unstack them, and rotation and visibility events
 * reach only the bar on top of the stack.
 */
package com.amazon.gallery.framework.gallery.cab;

import com.amazon.gallery.foundation.utils.messaging.CabVisibilityEvent;
import com.amazon.gallery.foundation.utils.messaging.PopActiveCabEvent;
import com.amazon.gallery.foundation.utils.messaging.PushActiveCabEvent;
import com.amazon.gallery.foundation.utils.messaging.RotationChangeEvent;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public final class CabMultiplexer {
    /**
     * Registry of bars keyed by class; a push event looks its target up here.
     */
    public final Map<Class, ContextBar> cabs = new HashMap();
    /**
     * The top of the stack is the active bar; an empty stack makes rotation and visibility events
     * no-ops.
     */
    public final Stack<ContextBar> activeBars = new Stack();

    public final void addCab(Class cabEnum, ContextBar cab) {
        this.cabs.put(cabEnum, cab);
    }

    @Subscribe
    public final void onRotationChangeEvent(RotationChangeEvent event) {
        if (!this.activeBars.isEmpty()) {
            ContextBar activeBar = this.activeBars.peek();
            activeBar.onRotation(event.orientation);
        }
    }

    @Subscribe
    public final void onCabVisibilityEvent(CabVisibilityEvent event) {
        if (!this.activeBars.isEmpty()) {
            if (event.show) {
                this.activeBars.peek().show();
            } else {
                this.activeBars.peek().hide();
            }
        }
    }

    @Subscribe
    public final void onPushActiveCab(PushActiveCabEvent event) {
        ContextBar cab = this.cabs.get(event.cabToPush);
        // Unregistered keys are ignored, and pushing the bar that is already on top adds no
        // duplicate. The same bar can still appear lower in the stack.
        if (cab != null && (this.activeBars.isEmpty() || cab != this.activeBars.peek())) {
            this.activeBars.push(cab);
        }
    }

    @Subscribe
    public final void onPopActiveCab(PopActiveCabEvent event) {
        // Pops up to numberToPop bars and stops early if the stack empties, so asking for 3 with 2
        // stacked leaves it empty.
        for (int i = 0; i < event.numberToPop && !this.activeBars.isEmpty(); i++) {
            this.activeBars.pop();
        }
    }
}
