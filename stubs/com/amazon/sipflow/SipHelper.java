// Stand-in for the Fire OS stylus "sip" SDK's SipHelper. A sippable view asks its heat zone handler
// on each stylus hover; pressing the stylus button while hovering starts a sip (a new session) at that
// point. The stand-in shows no animation: a sip result completes the session at once, and no result
// (null) or a result that is no sip cancels it.
package com.amazon.sipflow;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class SipHelper {
    private static final Map<View, SipFlowHandler> HANDLERS = new WeakHashMap<>();
    private static int lastSessionId;

    private SipHelper() {
    }

    public static void setSippable(final View view, final SipFlowHandler sipFlowHandler, final HeatZoneHandler heatZoneHandler) {
        HANDLERS.put(view, sipFlowHandler);
        view.setOnHoverListener(new View.OnHoverListener() {
            private boolean buttonDown;

            @Override
            public boolean onHover(final View v, final MotionEvent event) {
                heatZoneHandler.onHover(v, event.getX(), event.getY());
                final boolean pressed = event.isButtonPressed(MotionEvent.BUTTON_STYLUS_PRIMARY);
                if (pressed && !buttonDown) {
                    sipFlowHandler.onSipFlow(v, event.getX(), event.getY(), ++lastSessionId);
                }
                buttonDown = pressed;
                return false;
            }
        });
    }

    public static void sendSipFlowResult(final View view, final SipFlowResult result, final int sessionId) {
        final SipFlowHandler handler = HANDLERS.get(view);
        if (handler == null) {
            return;
        }
        if (result != null && result.isSip) {
            handler.onAnimationComplete(view, sessionId);
        } else {
            handler.cancelSipFlow(view, sessionId);
        }
    }
}
