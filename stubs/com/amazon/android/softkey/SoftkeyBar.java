// Stand-in for the Fire OS soft key bar (com.amazon.android.softkey): the keys an app shows on the
// system's soft key bar, and the listener told when the user presses one. No bar draws them here;
// press stands for the user's touch on a key.
package com.amazon.android.softkey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SoftkeyBar {

    private final Set<Integer> keys = Collections.synchronizedSet(new HashSet<Integer>());
    private volatile SoftkeyListener softkeyListener;

    public void addSoftkey(final int keyCode) {
        keys.add(keyCode);
    }

    /** Adds a key with the given icon resource. */
    public void addSoftkey(final int keyCode, final int iconResource) {
        keys.add(keyCode);
    }

    public void setSoftkeyListener(final SoftkeyListener listener) {
        softkeyListener = listener;
    }

    public void removeAll() {
        keys.clear();
    }

    public void setSoftkeyBarListener(final SoftkeyBarListener listener) {
    }

    /** Whether the bar shows the key. */
    public boolean hasSoftkey(final int keyCode) {
        return keys.contains(keyCode);
    }

    /**
     * The user presses the key: a key on the bar tells the listener. Returns whether the listener
     * consumed the press.
     */
    public boolean press(final int keyCode) {
        final SoftkeyListener listener = softkeyListener;
        return keys.contains(keyCode) && listener != null && listener.onSoftkeyClicked(keyCode);
    }
}
