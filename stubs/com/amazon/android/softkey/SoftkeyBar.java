// Stand-in for the Fire OS soft key bar (com.amazon.android.softkey): the keys an app adds to the
// system's soft key bar, and the listener of the bar's state.
package com.amazon.android.softkey;

import java.util.LinkedHashSet;
import java.util.Set;

public class SoftkeyBar {

    private final Set<Integer> keys = new LinkedHashSet<Integer>();
    private SoftkeyBarListener softkeyBarListener;

    public void addSoftkey(final int keyCode) {
        keys.add(keyCode);
    }

    public void removeAll() {
        keys.clear();
    }

    public void setSoftkeyBarListener(final SoftkeyBarListener listener) {
        softkeyBarListener = listener;
    }
}
