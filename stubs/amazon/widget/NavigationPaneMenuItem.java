// Stand-in for an entry of the Fire OS navigation pane's menu (amazon.widget): its title, kind
// and the app's data.
package amazon.widget;

public class NavigationPaneMenuItem {

    private final String title;
    private final NavigationPaneMenu.MenuItemType type;
    private Object data;

    NavigationPaneMenuItem(final String title, final NavigationPaneMenu.MenuItemType type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    NavigationPaneMenu.MenuItemType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public void setData(final Object data) {
        this.data = data;
    }
}
