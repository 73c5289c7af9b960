// Stand-in for the Fire OS stylus "sip" SDK's SipFlowResult: the handler's answer to a sip, with the
// on-screen bounds the sipped content flies to.
package com.amazon.sipflow;

import android.graphics.Rect;

public class SipFlowResult {
    public Rect finalDestination;
    public boolean isSip;
}
