// Stand-in for the Fire OS side panel (amazon.widget): the panel of a SidePanelLayout that slides
// over the content. Here it shows or hides at once, and its listeners hear each step.
package amazon.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SidePanel extends FrameLayout {

    public interface PanelListener {

        void onOpening(SidePanel panel);

        void onOpened(SidePanel panel);

        void onPeeking(SidePanel panel);

        void onPeeked(SidePanel panel);

        void onClosing(SidePanel panel);

        void onClosed(SidePanel panel);
    }

    private final List<PanelListener> listeners = new ArrayList<PanelListener>();
    private View content;
    private boolean interactive = true;

    public SidePanel(final Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setContent(final View content) {
        removeAllViews();
        this.content = content;
        addView(content);
    }

    public View getContent() {
        return content;
    }

    public boolean isOpened() {
        return getVisibility() == VISIBLE;
    }

    /** A panel that is not interactive does not open. */
    public void setInteractive(final boolean interactive) {
        this.interactive = interactive;
    }

    public void open() {
        if (interactive && !isOpened()) {
            for (final PanelListener listener : new ArrayList<PanelListener>(listeners)) {
                listener.onOpening(this);
            }
            setVisibility(VISIBLE);
            for (final PanelListener listener : new ArrayList<PanelListener>(listeners)) {
                listener.onOpened(this);
            }
        }
    }

    public void close() {
        if (isOpened()) {
            for (final PanelListener listener : new ArrayList<PanelListener>(listeners)) {
                listener.onClosing(this);
            }
            setVisibility(GONE);
            for (final PanelListener listener : new ArrayList<PanelListener>(listeners)) {
                listener.onClosed(this);
            }
        }
    }

    public void addListener(final PanelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final PanelListener listener) {
        listeners.remove(listener);
    }
}
