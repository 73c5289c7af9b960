// Stand-in for the Fire OS stylus "sip" SDK's SipFlowHandler: told when the stylus sips content at a
// point of a sippable view, when the sip is cancelled and when its animation has finished.
package com.amazon.sipflow;

import android.view.View;

public interface SipFlowHandler {
    void onSipFlow(View view, float x, float y, int sessionId);

    void cancelSipFlow(View view, int sessionId);

    void onAnimationComplete(View view, int sessionId);
}
