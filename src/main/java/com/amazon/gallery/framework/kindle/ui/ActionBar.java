/*
 * Drives the gallery's multi-select action bar. It listens for ViewManager changes, shows either
 * the share buttons or the print and delete buttons depending on the selection mode, enables each
 * button according to how many items are selected, and runs the matching registered
 * MediaItemAction when an enabled button is clicked. onSelectionModeChange sets which buttons are
 * visible and activates the bar. onSelectionSetChanged then sets which buttons are activated and
 * records the count. setOnClick reads that activation state and count to either run an action or
 * show a popup explaining why the button is unavailable. The public view fields, viewManager and
 * profiler must be assigned by the caller before these callbacks fire.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amazon.gallery.framework.gallery.actions.ActionRegistry;
import com.amazon.gallery.framework.gallery.actions.DeleteAction;
import com.amazon.gallery.framework.gallery.actions.FacebookAction;
import com.amazon.gallery.framework.gallery.actions.GenericShareAction;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.gallery.actions.ShareToEmailAction;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.metrics.EngagementMetrics;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.R;
import com.amazon.gallery.framework.kindle.action.PrintAction;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.http.rest.account.Endpoint;

import java.util.List;

public final class ActionBar extends NoOpViewStateListener {

    /**
     * Picks which action a button runs in setOnClick; the same value also picks the selection
     * limit used to choose the popup text.
     */
    public enum SelectionAction {
        FACEBOOK,
        EMAIL,
        MORE,
        PRINT,
        DELETE;
    }

    public ViewGroup actionBarLayout;

    public View actionInformationBar;

    public TextView actionInformationBarTextView;

    public Activity activity;

    /**
     * True only while a share or other selection mode is on; onSelectionSetChanged does nothing
     * while it is false.
     */
    private boolean active = false;

    public ActionBarParams params;

    final PhotosDemoManager demoManager;

    public View emailButton;
    public View deleteButton;
    public View moreButton;
    public View printButton;
    public View exportFacebookButton;

    public View dummySpacerLeft;
    public View dummySpacerRight;

    public View deleteErrorNotification;

    public EngagementMetrics profiler;

    public View emailSpacerRight;
    public View facebookSpacerRight;

    /**
     * Count from the latest onSelectionSetChanged call made while active; setOnClick uses it to
     * choose the popup text for a deactivated button.
     */
    int selectedCount = 0;
    /**
     * Largest selection that may go to Facebook, read once from the registered FacebookAction in
     * the constructor.
     */
    final int facebookLimit;
    /**
     * When true, Facebook is offered only for items without the LOCAL property.
     */
    private boolean isFacebookValidCloudOnly;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the ActionBar, normally the UI thread.
     */
    final Handler postponeActionHandler = new Handler();

    public ViewManager viewManager;

    /**
     * Reads the Facebook limit and cloud-only flag from the registry once, so later registry
     * changes are not seen here; the views, viewManager and profiler stay null until the caller
     * sets them.
     */
    public ActionBar(final ActionBarParams actionBarParams) {
        params = actionBarParams;
        activity = actionBarParams.activity;
        facebookLimit = actionBarParams.actionRegistry.getAction(FacebookAction.class).getLimitation();
        isFacebookValidCloudOnly =
                actionBarParams.actionRegistry.getAction(FacebookAction.class).isCloudOnly();
        demoManager = actionBarParams.demoManager;
    }

    /**
     * Mirrors the button's touch state onto its child view textId, so the label looks pressed
     * while held; returning false lets the button still handle the touch and deliver its click.
     */
    public final void setOnTouchHighlight(final View button, final int textId) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.findViewById(textId).setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        button.findViewById(textId).setPressed(false);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * An activated button runs the registered action for action on the current selection. A
     * deactivated button instead shows popupWindow below itself with one of the three given
     * messages.
     */
    public final void setOnClick(final View button, final SelectionAction action, final String noPhotosSelected,
            final String cloudOnly, final String tooManySelected, final PopupWindow popupWindow) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (button.isActivated()) {
                    final List<MediaItem> selectedItems = viewManager.getSelectedItems();
                    final ActionRegistry actionRegistry = params.actionRegistry;
                    MediaItemAction mediaAction = null;
                    switch(action) {
                    case FACEBOOK:
                        profiler.trackEvent(EngagementMetrics.MetricsEvent.FacebookOptionSharingClicked);
                        mediaAction = actionRegistry.getAction(FacebookAction.class);
                        // In demo mode the sharing actions show a warning and return after the
                        // click metric is recorded but before anything runs.
                        if (demoManager.isInDemoMode()) {
                            demoManager.showWarningForUnavailableAction(activity);
                            return;
                        }
                        break;
                    case EMAIL:
                        profiler.trackEvent(EngagementMetrics.MetricsEvent.EmailOptionSharingClicked);
                        mediaAction = actionRegistry.getAction(ShareToEmailAction.class);
                        if (demoManager.isInDemoMode()) {
                            demoManager.showWarningForUnavailableAction(activity);
                            return;
                        }
                        break;
                    case MORE:
                        profiler.trackEvent(EngagementMetrics.MetricsEvent.MoreOptionSharingClicked);
                        mediaAction = actionRegistry.getAction(GenericShareAction.class);
                        if (demoManager.isInDemoMode()) {
                            demoManager.showWarningForUnavailableAction(activity);
                            return;
                        }
                        break;
                    case DELETE:
                        mediaAction = actionRegistry.getAction(DeleteAction.class);
                        ((DeleteAction) mediaAction).setEngagementProfiler(profiler);
                        break;
                    case PRINT:
                        mediaAction = actionRegistry.getAction(PrintAction.class);
                        break;
                    default:
                        throw new IllegalArgumentException("Must Provide a SelectionAction!");
                    }
                    // Marks the action as started from multi-select before running it on the
                    // selected items.
                    mediaAction.setActionSource(MediaItemAction.ActionSource.MULTISELECT);
                    mediaAction.execute(selectedItems);
                } else {
                    String notificationTextToUse;
                    // With nothing selected, the empty selection is the reason shown. Otherwise
                    // the count is compared with the action's limit: for EMAIL, 12 selected
                    // exceeds 10 and gets tooManySelected, while 5 selected is within the limit
                    // and gets the cloudOnly text.
                    if(selectedCount == 0){
                        notificationTextToUse = noPhotosSelected;
                    } else {
                        final int limit;
                        switch(action) {
                        case FACEBOOK:
                            limit = facebookLimit;
                            break;
                        case EMAIL:
                            limit = 10;
                            break;
                        case DELETE:
                        case MORE:
                            limit = 10000;
                            break;
                        default:
                            limit = 0;
                            break;
                        }
                        if (selectedCount <= limit) {
                            notificationTextToUse = cloudOnly;
                        } else {
                            notificationTextToUse = tooManySelected;
                        }
                    }
                    final TextView text = ((TextView) popupWindow.getContentView()
                             .findViewById(R.id.action_bar_notification_message));
                    text.setText(notificationTextToUse);
                    text.setContentDescription(notificationTextToUse + ". " + activity.getResources().getString(R.string.adrive_gallery_double_tap_to_dismiss));
                    popupWindow.showAsDropDown(button);
                    // The message layout is sized to the button's width after the popup is shown,
                    // so the popup lines up with the button it drops from.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(button.getWidth(),
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    popupWindow.getContentView().findViewById(params.action_bar_notification_message_layout)
                             .setLayoutParams(layoutParams);
                    // Posting defers the focus event until the current message has been handled
                    // and the popup is showing, so screen readers announce the new text.
                    postponeActionHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            text.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    });
                }
            }
        });
    }

    /**
     * Recomputes activation from scratch: all five buttons are first deactivated, then switched on
     * only when their rule holds, so no button keeps a stale state from an earlier count.
     */
    @Override
    public final void onSelectionSetChanged(int selectedCount) {
        if (active) {
            emailButton.setActivated(false);
            printButton.setActivated(false);
            deleteButton.setActivated(false);
            moreButton.setActivated(false);
            exportFacebookButton.setActivated(false);
            // The hint bar slides in when nothing is selected and slides up out of view once
            // anything is.
            if (selectedCount == 0) {
                actionInformationBarAnimator.show();
            } else {
                actionInformationBarAnimator.hide();
            }
            final List<MediaItem> items = viewManager.getSelectedItems();
            // Facebook needs at least one item and a count within the limit; for cloud-only
            // Facebook, only the first selected item is checked for the LOCAL property.
            if ((selectedCount <= facebookLimit) && (items.size() > 0)
                    && (!isFacebookValidCloudOnly || !items.get(0).hasProperty(CommonMediaProperty.LOCAL))) {
                exportFacebookButton.setActivated(true);
            }
            if(selectedCount > 0){
                moreButton.setActivated(true);
                // Email is capped at 10 items, the same limit setOnClick uses for its popup text,
                // so 11 selected leaves only more, print and delete activated.
                if(selectedCount <= 10){
                    emailButton.setActivated(true);
                }
                printButton.setActivated(true);
                deleteButton.setActivated(true);
            }
            // Stored after the rules are applied, so setOnClick picks its popup text from the same
            // count.
            this.selectedCount = selectedCount;
        }
    }

    /**
     * Entering share or other selection mode activates the bar, lays out that mode's buttons and
     * fades the bar in; any other mode deactivates the bar and fades it out.
     */
    @Override
    public final void onSelectionModeChange(ViewManager.StateMode selectionModeValue, boolean areAllPhotosLocal) {
        if (selectionModeValue == ViewManager.StateMode.SHARE_SELECTION
                || selectionModeValue == ViewManager.StateMode.OTHER_SELECTION) {
            active = true;
            Endpoint endpoint = params.restClient.getEndpointManager().getCachedEndpoint();
            // Facebook is shown unless the cached endpoint is in the CHINA marketplace; with no
            // cached endpoint it is shown.
            boolean show = endpoint == null ? true : endpoint.getMarketplace() != Endpoint.Marketplace.CHINA;
            if (isFacebookValidCloudOnly) {
                // Cloud-only Facebook is also hidden when every photo is local.
                show &= !areAllPhotosLocal;
            }
            switch (selectionModeValue) {
            // Share mode shows Facebook (when allowed), email and more; print, delete and the
            // dummy spacers are removed.
            case SHARE_SELECTION:
                exportFacebookButton.setVisibility(show ? View.VISIBLE : View.GONE);
                facebookSpacerRight.setVisibility(show ? View.VISIBLE : View.GONE);
                emailButton.setVisibility(View.VISIBLE);
                emailSpacerRight.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);

                dummySpacerLeft.setVisibility(View.GONE);
                dummySpacerRight.setVisibility(View.GONE);

                printButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                actionInformationBarTextView.setText(activity
                        .getText(R.string.adrive_gallery_common_share_select_items));
                break;
            // Other mode shows print and delete between the dummy spacers and hides every sharing
            // button and the delete error notification.
            case OTHER_SELECTION:
                exportFacebookButton.setVisibility(View.GONE);
                deleteErrorNotification.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                emailButton.setVisibility(View.GONE);
                emailSpacerRight.setVisibility(View.GONE);
                printButton.setVisibility(View.VISIBLE);
                facebookSpacerRight.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                dummySpacerLeft.setVisibility(View.VISIBLE);
                dummySpacerRight.setVisibility(View.VISIBLE);
                actionInformationBarTextView.setText(activity
                        .getText(R.string.adrive_gallery_common_select_items));
                break;
            default:
                break;
            }
            actionBarAnimator.show();
            // Must come after active is set to true, because onSelectionSetChanged ignores calls
            // while inactive. It deactivates every button and shows the hint bar for the empty
            // selection.
            onSelectionSetChanged(0);
        } else {
            active = false;
            actionBarAnimator.hide();
        }
    }

    /**
     * Copies the bar's current layout params into a FrameLayout.LayoutParams and resets the top
     * and right margins from dimension resources, so the bar clears the status bar and the
     * soft-key area after a rotation.
     */
    @Override
    public final void onRotation() {
        FrameLayout.LayoutParams marginParams = new FrameLayout.LayoutParams(
                actionBarLayout.getLayoutParams());
        marginParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        marginParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.SOFT_KEY_SIDE_OFFSET);
        actionBarLayout.setLayoutParams(marginParams);
        actionBarLayout.requestLayout();
    }

    /**
     * Fades the whole bar in and out over 350 ms; actionBarLayout is read only inside these
     * methods, so it may be assigned after construction but must be set before the first show or
     * hide.
     */
    public final VisibilityAnimator actionBarAnimator = new VisibilityAnimator() {
        @Override
        protected ValueAnimator getShowAnimator() {
            return ObjectAnimator.ofFloat(actionBarLayout, "alpha", 1f);
        }

        @Override
        protected ValueAnimator getHideAnimator() {
            return ObjectAnimator.ofFloat(actionBarLayout, "alpha", 0f);
        }

        @Override
        protected long getDuration() {
            return 350;
        }
    };

    /**
     * Hides the hint bar by sliding it up by its text view's height and shows it by returning it
     * to zero offset, over 275 ms.
     */
    public final VisibilityAnimator actionInformationBarAnimator = new VisibilityAnimator() {

        @Override
        protected ValueAnimator getShowAnimator() {
            return ObjectAnimator.ofFloat(actionInformationBar, "translationY", 0f);
        }

        @Override
        protected ValueAnimator getHideAnimator() {
            return ObjectAnimator.ofFloat(actionInformationBar, "translationY",
                    -actionInformationBarTextView.getHeight());
        }

        @Override
        protected long getDuration() {
            return 275;
        }

        // Requests a fresh layout of the hint bar once it is shown.
        @Override
        protected void onShown() {
            actionInformationBar.requestLayout();
        }
    };
}
