// Stand-in for the Fire OS badgeable cover view (amazon.widget): a cover image with a row of
// badges over it, one label per applied kind of badge. A click listener set for a kind of badge
// answers clicks on that badge.
package amazon.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BadgeableCoverView extends FrameLayout {

    public enum BadgeSize {
        MEDIUM
    }

    private final ImageView coverView;
    private final LinearLayout badgesView;
    private final Map<Class<? extends BadgeOptions>, BadgeOptions> badges =
            new LinkedHashMap<Class<? extends BadgeOptions>, BadgeOptions>();
    private final Map<Class<? extends BadgeOptions>, OnClickListener> clickListeners =
            new HashMap<Class<? extends BadgeOptions>, OnClickListener>();

    public BadgeableCoverView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        badgesView = new LinearLayout(context);
        addView(badgesView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setCoverDrawable(final Drawable drawable) {
        coverView.setImageDrawable(drawable);
    }

    /** Badges have one size here. */
    public void setBadgeSize(final BadgeSize badgeSize) {
    }

    /** Shows the badge, in place of any badge of the same kind. */
    public void applyBadge(final BadgeOptions badge) {
        badges.put(badge.getClass(), badge);
        showBadges();
    }

    public void removeBadge(final Class<? extends BadgeOptions> kind) {
        if (badges.remove(kind) != null) {
            showBadges();
        }
    }

    /** Returns the applied badge of the given kind, or null. */
    public <T extends BadgeOptions> T getBadgeOptions(final Class<T> kind) {
        return kind.cast(badges.get(kind));
    }

    public void setBadgeOnClickListener(final Class<? extends BadgeOptions> kind, final OnClickListener listener) {
        clickListeners.put(kind, listener);
        showBadges();
    }

    private void showBadges() {
        badgesView.removeAllViews();
        for (final Map.Entry<Class<? extends BadgeOptions>, BadgeOptions> badge : badges.entrySet()) {
            final TextView label = new TextView(getContext());
            label.setText(badge.getValue().getLabel());
            label.setOnClickListener(clickListeners.get(badge.getKey()));
            badgesView.addView(label);
        }
    }
}
