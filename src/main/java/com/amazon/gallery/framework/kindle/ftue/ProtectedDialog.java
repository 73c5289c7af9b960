/*
 * A loading dialog whose only content is a ProgressBar in the LoadingSpinnerDialog style. Its
 * show, hide and dismiss calls never throw, and the accessibility events it sends carry a fixed
 * processing description.
 */
package com.amazon.gallery.framework.kindle.ftue;

import android.app.Dialog;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.amazon.photos.R;

public final class ProtectedDialog extends Dialog {
    private final String contentDescription;

    public ProtectedDialog(final Context context) {
        super(context, R.style.LoadingSpinnerDialog);

        setContentView(new ProgressBar(context));
        contentDescription = context.getString(R.string.adrive_gallery_common_activity_indicator_processing);
    }

    /**
     * Any Exception from the framework call is caught and dropped, so the dialog keeps whatever
     * state it had; hide and dismiss below follow the same rule.
     */
    @Override
    public final void show() {
        try {
            super.show();
        } catch (Exception ignored) {

        }
    }
    @Override
    public final void hide() {
        try {
            super.hide();
        } catch (final Exception ignored) {

        }
    }

    @Override
    public final void dismiss() {
        try {
            super.dismiss();
        } catch (final Exception ignored) {

        }
    }

    /**
     * The super call fills the event first, and the content description is overwritten afterwards,
     * so the processing string replaces whatever the ProgressBar supplied.
     */
    @Override
    public final boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        boolean isPopulated = super.dispatchPopulateAccessibilityEvent(event);
        event.setContentDescription(contentDescription);
        return isPopulated;
    }
}
