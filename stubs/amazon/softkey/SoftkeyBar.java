// Stand-in for the Fire OS soft key bar (amazon.softkey): the keys an app shows on the system's
// soft key bar, with an optional icon each, and its listeners.
package amazon.softkey;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoftkeyBar {

    private final Map<Integer, Integer> keys = new LinkedHashMap<>();
    private SoftkeyListener softkeyListener;
    private SoftkeyBarListener softkeyBarListener;

    public void removeAll() {
        keys.clear();
    }

    /** Adds a key with its stock icon. */
    public void addSoftkey(int keyCode) {
        keys.put(keyCode, null);
    }

    /** Adds a key with the given icon resource. */
    public void addSoftkey(int keyCode, Integer iconResource) {
        keys.put(keyCode, iconResource);
    }

    public void setSoftkeyListener(SoftkeyListener listener) {
        softkeyListener = listener;
    }

    public void setSoftkeyBarListener(SoftkeyBarListener listener) {
        softkeyBarListener = listener;
    }
}
