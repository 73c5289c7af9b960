// Stand-in for the Fire OS side panel layout (amazon.widget): a frame that holds a screen's
// content and, over it at the start edge, its left side panel.
package amazon.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

public class SidePanelLayout extends FrameLayout {

    private final SidePanel leftPanel;

    public SidePanelLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        leftPanel = new SidePanel(context);
        addView(leftPanel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    /** Keeps the panel over the content that the layout file adds. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftPanel.bringToFront();
    }

    public SidePanel getLeftPanel() {
        return leftPanel;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
    }
}
