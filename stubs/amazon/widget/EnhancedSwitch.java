// Stand-in for the Fire OS switch widget (amazon.widget): the platform's on/off switch, which
// behaves as android.widget.Switch.
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class EnhancedSwitch extends Switch {

    public EnhancedSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
