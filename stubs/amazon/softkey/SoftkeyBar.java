// Stand-in for the Fire OS soft key bar (amazon.softkey): the keys an app shows on the system's
// soft key bar, with an optional icon each, and its listeners. No bar shows them here, so they
// are not kept, and no key is pressed.
package amazon.softkey;

public class SoftkeyBar {

    public void removeAll() {
    }

    /** Adds a key with its stock icon. */
    public void addSoftkey(int keyCode) {
    }

    /** Adds a key with the given icon resource. */
    public void addSoftkey(int keyCode, Integer iconResource) {
    }

    public void setSoftkeyListener(SoftkeyListener listener) {
    }

    public void setSoftkeyBarListener(SoftkeyBarListener listener) {
    }
}
