// Stand-in for the Fire OS navigation pane (amazon.widget): a plain vertical list of its menu's
// titles, every group shown expanded. A click on an entry selects it and tells the listener.
package amazon.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NavigationPane extends LinearLayout {

    public static class NavigationPaneConfiguration {

        /** The pane shows whenever its side panel is open, so this changes nothing. */
        public void setAlwaysOpen(final boolean alwaysOpen) {
        }
    }

    public interface OnNavigationMenuItemClickListener {

        boolean onNavigationMenuItemClick(NavigationPaneMenuItem item, View view);
    }

    private NavigationPaneMenu menu = new NavigationPaneMenu();
    private NavigationPaneMenuItem selectedItem;
    private OnNavigationMenuItemClickListener listener;

    public NavigationPane(final Context context, final NavigationPaneConfiguration configuration) {
        super(context);
        setOrientation(VERTICAL);
    }

    public NavigationPaneMenu getMenu() {
        return menu;
    }

    public void setMenu(final NavigationPaneMenu menu) {
        this.menu = menu;
        selectedItem = null;
        removeAllViews();
        for (int i = 0; i < menu.sizeIncludingSubmenus(); i++) {
            final NavigationPaneMenuItem item = menu.getItem(i);
            final TextView view = new TextView(getContext());
            view.setText(item.getTitle());
            if (item.getType() == NavigationPaneMenu.MenuItemType.GROUP_HEADER) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        setSelectedItem(item);
                        if (listener != null) {
                            listener.onNavigationMenuItemClick(item, v);
                        }
                    }
                });
            }
            addView(view);
        }
    }

    /** Groups are always expanded. */
    public void expandAllGroups() {
    }

    public NavigationPaneMenuItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(final NavigationPaneMenuItem item) {
        selectedItem = item;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(menu.getItem(i) == item);
        }
    }

    public void setOnNavigationMenuItemClickListener(final OnNavigationMenuItemClickListener listener) {
        this.listener = listener;
    }
}
