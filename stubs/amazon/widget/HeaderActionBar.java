// Stand-in for the Fire OS header action bar (amazon.widget): a plain row of a navigation button,
// the title and one button per item of its actions menu, each with the item's id. Clicks go to the
// listener.
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

public class HeaderActionBar extends LinearLayout {

    public enum NavigationSetting {
        NONE,
        UP
    }

    public interface OnHeaderActionBarClickListener {

        void onNavigationClick(NavigationSetting navigationSetting);

        void onActionClick(MenuItem menuItem);
    }

    private final Button navigationButton;
    private final TextView titleView;
    private final LinearLayout actionsView;
    private final MenuBuilder actionsMenu;
    private NavigationSetting navigationSetting = NavigationSetting.UP;
    private OnHeaderActionBarClickListener listener;

    public HeaderActionBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        navigationButton = new Button(context);
        navigationButton.setText("<");
        navigationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onNavigationClick(navigationSetting);
                }
            }
        });
        addView(navigationButton);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actionsView = new LinearLayout(context);
        addView(actionsView);
        actionsMenu = new MenuBuilder(context) {
            @Override
            public void onItemsChanged(final boolean structureChanged) {
                super.onItemsChanged(structureChanged);
                showActions(this);
            }
        };
    }

    private void showActions(final Menu menu) {
        actionsView.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final Button button = new Button(getContext());
            button.setId(item.getItemId());
            button.setText(item.getTitle());
            button.setEnabled(item.isEnabled());
            button.setVisibility(item.isVisible() ? VISIBLE : GONE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        listener.onActionClick(item);
                    }
                }
            });
            actionsView.addView(button);
        }
    }

    public void setOnHeaderActionBarClickListener(final OnHeaderActionBarClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(final CharSequence title) {
        titleView.setText(title);
    }

    /** NONE hides the navigation button. */
    public void setNavigationSetting(final NavigationSetting navigationSetting) {
        this.navigationSetting = navigationSetting;
        navigationButton.setVisibility(navigationSetting == NavigationSetting.NONE ? GONE : VISIBLE);
    }

    /** Items added to this menu show as buttons. */
    public Menu getActionsMenu() {
        return actionsMenu;
    }
}
