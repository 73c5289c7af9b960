// Stand-in for the Fire OS media controller (amazon.widget): android.widget.MediaController with
// the platform's controls area added by refreshLayout. Its views carry the platform's ids, which
// the platform's resources give the app (MC_controlsArea, whose first child holds the capture,
// fast-forward and morph buttons, MC_divider and MC_seekbar). The stock controls play, pause and
// seek; the added buttons only show.
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.amazon.photos.R;

public class MediaController extends android.widget.MediaController {

    public enum MainLayout {
        FULL_STACKED_MINIMAL
    }

    public enum MiniPlayerLayout {
        VIDEO
    }

    public enum ControlsAreaLayout {
        STANDARD
    }

    private View platformControls;

    public MediaController(final Context context) {
        super(context);
    }

    public MediaController(final Context context, final boolean useFastForward) {
        super(context, useFastForward);
    }

    public MediaController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** The layouts are chosen here; refreshLayout builds the one layout this stand-in has. */
    public void setMainLayout(final MainLayout layout) {
    }

    public void setMiniPlayerLayout(final MiniPlayerLayout layout) {
    }

    public void setControlsAreaLayout(final ControlsAreaLayout layout) {
    }

    /** The stock rewind button jumps back by its own step. */
    public void setBackJumpTime(final int milliseconds) {
    }

    public void refreshLayout() {
        if (platformControls != null) {
            removeView(platformControls);
        }
        final Context context = getContext();
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout controlsArea = new LinearLayout(context);
        controlsArea.setId(R.id.MC_controlsArea);
        final LinearLayout cluster = new LinearLayout(context);
        cluster.addView(button(context, R.id.MC_controlCapture, android.R.drawable.ic_menu_camera));
        cluster.addView(button(context, R.id.MC_controlFastForward, android.R.drawable.ic_media_ff));
        cluster.addView(button(context, R.id.MC_controlMorph, android.R.drawable.ic_menu_crop));
        controlsArea.addView(cluster);
        final View divider = new View(context);
        divider.setId(R.id.MC_divider);
        controlsArea.addView(divider, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        root.addView(controlsArea);
        final SeekBar seekBar = new SeekBar(context);
        seekBar.setId(R.id.MC_seekbar);
        root.addView(seekBar);
        platformControls = root;
        addView(root);
    }

    private static View button(final Context context, final int id, final int icon) {
        final ImageButton button = new ImageButton(context);
        button.setId(id);
        button.setImageResource(icon);
        return button;
    }

    /** The stock controls replace this view's children, so the controls area is added again. */
    @Override
    public void setAnchorView(final View view) {
        super.setAnchorView(view);
        if (platformControls != null) {
            addView(platformControls);
        }
    }
}
