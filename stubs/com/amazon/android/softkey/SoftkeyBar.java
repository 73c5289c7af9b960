// Stand-in for the Fire OS soft key bar (com.amazon.android.softkey): the keys an app adds to the
// system's soft key bar, and the listener of the bar's state. No bar shows them here, so they are
// not kept, and no key is pressed.
package com.amazon.android.softkey;

public class SoftkeyBar {

    public void addSoftkey(final int keyCode) {
    }

    /** Adds a key with the given icon resource. */
    public void addSoftkey(final int keyCode, final int iconResource) {
    }

    public void setSoftkeyListener(final SoftkeyListener listener) {
    }

    public void removeAll() {
    }

    public void setSoftkeyBarListener(final SoftkeyBarListener listener) {
    }
}
