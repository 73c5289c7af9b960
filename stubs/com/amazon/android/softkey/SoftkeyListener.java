// Stand-in for the Fire OS soft key listener (com.amazon.android.softkey): told when a soft key is
// pressed.
package com.amazon.android.softkey;

public interface SoftkeyListener {

    boolean onSoftkeyClicked(int keyCode);
}
