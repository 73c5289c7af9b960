// Stand-in for the Fire OS on/off radio bar (amazon.widget): a horizontal radio group that makes
// its own two buttons, "On" and "Off".
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class OnOffRadioBar extends RadioGroup {

    private final RadioButton onButton;
    private final RadioButton offButton;

    public OnOffRadioBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        onButton = addButton("On");
        offButton = addButton("Off");
    }

    private RadioButton addButton(final String text) {
        final RadioButton button = new RadioButton(getContext());
        button.setId(generateViewId());
        button.setText(text);
        addView(button);
        return button;
    }

    public RadioButton getOnButton() {
        return onButton;
    }

    public RadioButton getOffButton() {
        return offButton;
    }
}
