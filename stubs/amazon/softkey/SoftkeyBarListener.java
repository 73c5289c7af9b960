// Stand-in for the Fire OS soft key bar (amazon.softkey): told when the bar expands or collapses.
package amazon.softkey;

public interface SoftkeyBarListener {

    void onSoftkeyBarExpanded();

    void onSoftkeyBarCollapsed();
}
