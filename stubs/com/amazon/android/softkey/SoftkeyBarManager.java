// Stand-in for the Fire OS soft key bar service (com.amazon.android.softkey): the "softkeybar"
// system service, which holds the app's soft key bar.
package com.amazon.android.softkey;

public class SoftkeyBarManager {

    private final SoftkeyBar softkeyBar = new SoftkeyBar();

    public SoftkeyBar getSoftkeyBar() {
        return softkeyBar;
    }

    /** Shows the bar's keys as they are now. */
    public void update() {
    }
}
