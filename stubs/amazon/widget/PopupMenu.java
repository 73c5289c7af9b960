// Stand-in for the Fire OS popup menu (amazon.widget): the platform's themed popup menu, which
// behaves as android.widget.PopupMenu.
package amazon.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(final Context context, final View anchor) {
        super(context, anchor);
    }
}
