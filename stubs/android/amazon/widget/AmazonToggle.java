// Stand-in for the Fire OS two-way toggle widget (android.amazon.widget): a radio group of two
// buttons, its first child on the left and its second on the right.
package android.amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class AmazonToggle extends RadioGroup {

    public AmazonToggle(Context context) {
        super(context);
    }

    public AmazonToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLeftId() {
        return getChildAt(0).getId();
    }

    public int getRightId() {
        return getChildAt(1).getId();
    }
}
