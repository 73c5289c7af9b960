// Stand-in for the Fire OS soft key bar listener (com.amazon.android.softkey): told when the
// system's soft key bar collapses or expands.
package com.amazon.android.softkey;

public interface SoftkeyBarListener {

    void onSoftkeyBarCollapsed();

    void onSoftkeyBarExpanded();
}
