// Stand-in for the Fire OS navigation pane's menu (amazon.widget): an ordered list of group
// headers and the entries below them.
package amazon.widget;

import java.util.ArrayList;
import java.util.List;

public class NavigationPaneMenu {

    public enum MenuItemType {
        GROUP_HEADER,
        NORMAL
    }

    private final List<NavigationPaneMenuItem> items = new ArrayList<NavigationPaneMenuItem>();

    public NavigationPaneMenuItem addItem(final String title, final MenuItemType type) {
        final NavigationPaneMenuItem item = new NavigationPaneMenuItem(title, type);
        items.add(item);
        return item;
    }

    /** Counts the headers and the entries of every group. */
    public int sizeIncludingSubmenus() {
        return items.size();
    }

    public NavigationPaneMenuItem getItem(final int index) {
        return items.get(index);
    }
}
