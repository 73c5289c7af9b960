// Stand-in for the Fire OS header mode container (amazon.widget): the frame above the content
// that holds a screen's contextual header bars.
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HeaderModeViewContainer extends FrameLayout {

    public HeaderModeViewContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
