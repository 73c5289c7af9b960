// Stand-in for the Fire OS soft key bar (com.amazon.android.softkey): the keys an app adds to the
// system's soft key bar, and the listener of the bar's state.
package com.amazon.android.softkey;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoftkeyBar {

    private final Map<Integer, Integer> keys = new LinkedHashMap<Integer, Integer>();
    private SoftkeyBarListener softkeyBarListener;
    private SoftkeyListener softkeyListener;

    public void addSoftkey(final int keyCode) {
        keys.put(keyCode, null);
    }

    /** Adds a key with the given icon resource. */
    public void addSoftkey(final int keyCode, final int iconResource) {
        keys.put(keyCode, iconResource);
    }

    public void setSoftkeyListener(final SoftkeyListener listener) {
        softkeyListener = listener;
    }

    public void removeAll() {
        keys.clear();
    }

    public void setSoftkeyBarListener(final SoftkeyBarListener listener) {
        softkeyBarListener = listener;
    }
}
