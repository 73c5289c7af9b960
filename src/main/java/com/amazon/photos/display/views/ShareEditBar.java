/*
 * Shows a confirmation bar only while the album view is in selection mode, and sets its title and
 * confirm button for an email or delete action. State changes and item selections both go through
 * onStateChanged, which hides the bar or calls setViewState and fades it in. Emailing more than 10
 * selected photos replaces the title with a limit warning and disables the button; otherwise the
 * button is re-enabled and labelled for the state mode. Text and layout changes are posted to the
 * view so they run on its thread.
 */
package com.amazon.photos.display.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.photos.R;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;

import edu.umd.cs.findbugs.annotations.NonNull;

@SuppressLint("ParserError")
public class ShareEditBar extends PhotoChrome {

    private final Context context;

    private final TextView titleView;
    private final Button confirmButton;

    public ShareEditBar(@NonNull Context context, @NonNull StateManager stateManager, @NonNull ViewGroup viewGroup) {
        super(context, (ViewGroup) viewGroup.findViewById(R.id.chrome_email_delete_bar), stateManager);
        this.context = context;
        this.titleView = (TextView) this.view.findViewById(R.id.share_edit_title);
        this.confirmButton = (Button) this.view.findViewById(R.id.share_edit_confirm_button);
        setupConfirmButtonPadding();

        // The bar is measured once at construction and its height stored as the action bar height
        // in DisplayMetrics, before it is hidden.
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayMetrics.setActionBarHeight(this.view.getMeasuredHeight());

        // Starts hidden; onStateChanged fades it in only when the selection conditions hold.
        ViewHelper.postVisibility(view, View.GONE);
    }

    /**
     * Left empty because onStateChanged updates the bar directly instead of going through
     * updateUI.
     */
    @Override
    protected void updateUI(ViewState state) {

    }

    /**
     * Updates appearance of elements onstateChange
     * @param state
     */
    @Override
    public void onStateChanged(ViewState state) {
        // Any other mode, or album view outside selection mode, fades the bar out and skips the
        // text and button update.
        if ((state.getViewMode() != ViewMode.ALBUM_VIEW) || !state.isInSelectionMode()) {
            ViewHelper.fadeOutView(this.view, this.fadeTweener);
            return;
        }
        setViewState(state);
        ViewHelper.fadeInView(view, this.fadeTweener);
    }

    /**
     * Updates appearance of elements when an item is selected.
     */
    @Override
    public void onItemSelected() {
        // Re-runs the state check so that each change in the selection count can switch between
        // the normal title and the limit warning.
        onStateChanged(stateManager.getCurrentState());
    }

    /**
     * Sets the bar's button state and text elements to suppport <code>state</code>
     * @param state
     */
    private void setViewState(final ViewState state) {
        // The mode is read from the manager's current state, not the state argument. Example: 11
        // selected photos in EMAIL mode shows the warning; exactly 10 keeps the normal email
        // title.
        if (stateManager.getCurrentState().getStateMode() == ViewState.StateMode.EMAIL &&
                stateManager.getSelectedPhotos().size() > 10) {
            showWarningExceedingLimit();
        } else {
            this.view.post(new Runnable() {
                @Override
                public void run() {
                    // Re-enabled on every normal update because the limit warning disables the
                    // button and nothing else turns it back on.
                    confirmButton.setEnabled(true);
                    switch(state.getStateMode()) {
                        case EMAIL:
                            String title = context.getResources().getString(R.string.adrive_photosclient_fire_email_title,
                                    Integer.valueOf(10));
                            titleView.setText(title);
                            confirmButton.setText(R.string.adrive_photosclient_fire_email_photos_button);
                            break;
                        case DELETE:
                            titleView.setText(R.string.adrive_photosclient_fire_delete_title);
                            confirmButton.setText(R.string.adrive_photosclient_fire_delete_photos_button);
                            break;
                        // Modes other than EMAIL and DELETE keep whatever title and button text
                        // were set before.
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceRotation() {
        // The right margin comes from getBaseRightPadding, so it is recomputed after rotation.
        setupConfirmButtonPadding();
    }

    /**
     * Displays a warning message if selected photos exceed the limit for email.
     */
    private void showWarningExceedingLimit() {
        final String title = context.getResources().getString(
                R.string.adrive_photosclient_fire_email_photos_exceeded_limit_title,
                Integer.valueOf(10));

        this.view.post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
                confirmButton.setEnabled(false);
            }
        });
    }

    /**
     * Sets the right padding of the confirmButton
     */
    private void setupConfirmButtonPadding() {
        final RelativeLayout.LayoutParams currentParams =
                (RelativeLayout.LayoutParams) this.confirmButton.getLayoutParams();

        // The margin is changed on the button's existing params object, and the posted
        // setLayoutParams applies it so that the layout is redone.
        currentParams.setMargins(0, 0, getBaseRightPadding(), 0);

        confirmButton.post(new Runnable() {
            @Override
            public void run() {
                confirmButton.setLayoutParams(currentParams);
            }
        });
    }
}
