package com.amazon.photos.display.views;

import amazon.softkey.SoftkeyBar;
import amazon.softkey.SoftkeyBarListener;
import amazon.softkey.SoftkeyBarManager;
import amazon.softkey.SoftkeyListener;

import android.app.Activity;
import android.os.Handler;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.display.PhotoViewActivity;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.configuration.AbstractConfiguration;
import com.amazon.photos.display.state.StateChangeListener;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.share.ShareCode;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Map;

/**
 * Shows the soft key bar buttons that fit the current application state.
 */
public class SoftKeyBar implements StateChangeListener {
    private static final String TAG = "SoftKeyBar";

    /**
     * Id for the cloud / email button on the softkey bar.
     */
    public static final int EMAIL_BUTTON_ID = 0x1;

    /**
     * Id for a stock button loaded from resources.
     */
    private static final int STOCK_BUTTON_ID = -0x1;

    /**
     * State manager for current application state.
     */
    @NonNull
    private final StateManager stateManager;

    /**
     * Manager for the softkey bar.
     */
    @NonNull
    private SoftkeyBarManager softkeyBarManager;

    /**
     * Activity for the photo view.
     */
    private final Activity activity;

    /**
     * {@link Handler} for posting updates of the softkey bar manager.
     */
    @NonNull
    private final Handler handler;

    /**
     * Saves the last state of the app in order to only react if a new state is set.
     */
    @CheckForNull
    private ViewState lastViewState;


    /**
     * Soft key button listener.
     */
    public class SoftKeyButtonListener implements SoftkeyListener {
        @Override
        public boolean onSoftkeyClicked(int keyCode) {

            // Have to 'cast' the activity to be able to call protected methods.
            if (activity instanceof PhotoViewActivity) {
                // Only a PhotoViewActivity can handle presses; with any other activity every key
                // press is reported as unhandled.
                final PhotoViewActivity photoActivity = (PhotoViewActivity)activity;
                final ToastMaster toaster = GlobalScope.getInstance().createToastMaster();
                // get state
                final ViewState state = stateManager.getCurrentState();
                // handle the keycode
                if (keyCode == 1080) {
                    // Key code 1080 goes to delete and EMAIL_BUTTON_ID (1) goes to email; any
                    // other code falls through to false.
                    return handleDelete(photoActivity, toaster, state);
                } else if (keyCode == EMAIL_BUTTON_ID) {
                    return handleEmail(photoActivity, toaster, state);
                }

            }

            // false tells the bar the press was not consumed.
            return false;
        }

        /**
         * Helper method to handle delete soft key bar presses
         * @param activity - current activity
         * @param toaster - toast master
         * @param state - current state
         * @return true if the delete is successfully handled.
         */
        private boolean handleDelete(final PhotoViewActivity activity, final ToastMaster toaster, final ViewState state) {
            // In album view the first press only switches into delete mode, with a toast. Once in
            // delete mode, or in any other view mode, the press runs the delete. Always reports
            // the press as handled.
            if (state.getViewMode() == ViewMode.ALBUM_VIEW &&
                    state.getStateMode() != ViewState.StateMode.DELETE) {
                toaster.showToast(R.string.adrive_photosclient_fire_multi_delete_toast);
                stateManager.switchStateMode(ViewState.StateMode.DELETE);
            } else {
                activity.onDeleteClicked(null);
            }
            return true;
        }

        /**
         * Helper method to handle email soft key bar presses
         * @param activity - current activity
         * @param toaster - toaster master
         * @param state - current state
         * @return true if the email is successfully handled.
         */
        private boolean handleEmail(final PhotoViewActivity activity, final ToastMaster toaster, final ViewState state) {
            // Stays false only when the share is refused because too many photos are selected.
            boolean successfullyHandled = false;
            // Same two-step pattern as delete: in album view, the first press enters email mode,
            // and the next press shares.
            if (state.getViewMode() == ViewMode.ALBUM_VIEW &&
                    state.getStateMode() != ViewState.StateMode.EMAIL) {
                // cloud button pressed, so switch to email mode
                toaster.showToast(R.string.adrive_photosclient_fire_multi_email_toast);
                stateManager.switchStateMode(ViewState.StateMode.EMAIL);

                successfullyHandled = true;
            } else {
                // At most 10 selected photos are shared. With 11 or more nothing happens and the
                // press is unhandled. An empty selection still passes this check.
                if (stateManager.getSelectedPhotos().size() <= 10) {
                    // don't want multiple photos share other than via email
                    activity.share(ShareCode.SHARE_VIA_EMAIL);

                    successfullyHandled = true;
                }
            }
            return successfullyHandled;
        }
    }

    /**
     * Constructor.
     * @param activity - the Activity for the PhotoView
     * @param stateManager - app wide state manager
     */
    public SoftKeyBar(final Activity activity, @NonNull final StateManager stateManager) {
        this.activity = activity;
        this.stateManager = stateManager;
        // A Handler created here is bound to the looper of the constructing thread, so the posted
        // manager updates run on that thread.
        this.handler = new Handler();

        // Fetches the manager and installs listeners before this object registers for state
        // changes.
        initSoftKeyBar();

        // init state
        stateManager.addStateChangeListener(this);
        // lastViewState stays null until the first updateSoftKeyBar (from onSetup), so state
        // changes arriving before setup are ignored.
        lastViewState = null;
    }

    /**
     * Fetches the {@link SoftkeyBarManager} and sets its listeners.
     */
    private void initSoftKeyBar() {

        // get soft key bar manager
        this.softkeyBarManager = (SoftkeyBarManager) activity.getSystemService("softkeybar");

        // if softkeybar is not enabled, manager will be null
        if (this.softkeyBarManager == null) {
            // No softkey or bar listeners are installed in this case.
            Log.e(TAG, "SoftKeyBarManager returned null");
        } else {
            // set softkey listener
            softkeyBarManager.getSoftkeyBar().setSoftkeyListener(new SoftKeyButtonListener());
            softkeyBarManager.getSoftkeyBar().setSoftkeyBarListener(new SoftkeyBarListener() {
                /**
                 * Softkey bar expanded listener
                 */
                @Override
                public void onSoftkeyBarExpanded() {
                    Log.d(TAG, "SoftkeyBarListener. onSoftkeyBarExpanded" );
                    // Expanding the bar leaves super full screen mode, and collapsing enters it
                    // again.
                    stateManager.setSuperFullScreenMode(false, true);
                }

                /**
                 * SoftKeyBar Collapsed listener
                 */
                @Override
                public void onSoftkeyBarCollapsed() {
                    Log.d(TAG, "SoftkeyBarListener. onSoftkeyBarCollapsed" );
                    stateManager.setSuperFullScreenMode(true,  true);
                }
            });
        }
    }

    /**
     * Reads the current application state and shows the appropriate soft key bar buttons.
     * @param state - the application state.
     */
    public void updateSoftKeyBar(@NonNull final ViewState state) {
        Log.d(TAG, "updateSoftKeyBar");
        // Recorded before building, so onStateChanged can skip a repeat of this same state
        // instance.
        lastViewState = state;

        // get view mode, to decide which buttons are shown
        final ViewMode viewMode = state.getViewMode();

        // without a manager there is no softkey bar to fill
        if (softkeyBarManager == null) {
            return;
        }

        // add the buttons
        final SoftkeyBar softKeyBar = softkeyBarManager.getSoftkeyBar();

        // Keys are button codes. Values are passed as the second argument to addSoftkey, unless
        // they equal STOCK_BUTTON_ID.
        final AbstractConfiguration config = stateManager.getConfiguration();
        final Map<Integer, Integer> buttons = config.getSoftKeyButtons();
        // synchronized because the bar is built here and updated from the handler
        synchronized (softKeyBar) {
            // first remove all soft keys
            softKeyBar.removeAll();
            // Codes 1008 and 1000 are always added. 1016 is added only in ALBUM_COVER_VIEW. 1080
            // and EMAIL_BUTTON_ID are added only outside ALBUM_COVER_VIEW. Any other code is never
            // added.
            for (final int button : buttons.keySet()) {
                // only add the buttons that belong to the current view mode
                if (button != 1008 &&
                        button != 1000 &&
                        (button != 1016 || viewMode != ViewMode.ALBUM_COVER_VIEW) &&
                        (button != 1080 || viewMode == ViewMode.ALBUM_COVER_VIEW) &&
                        (button != EMAIL_BUTTON_ID || viewMode == ViewMode.ALBUM_COVER_VIEW)) {
                    continue;
                }
                // STOCK_BUTTON_ID (-1) selects the one-argument addSoftkey for a stock button.
                if (buttons.get(button) != STOCK_BUTTON_ID) {
                    softKeyBar.addSoftkey(button, buttons.get(button));
                } else {
                    softKeyBar.addSoftkey(button);
                }
            }

            // The update runs after this method returns. It retakes the same lock, so it cannot
            // interleave with a later rebuild of the bar.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // we need to lock on the same synchronized block again!
                    synchronized (softKeyBar) {
                        // now actually update the manager.
                        softkeyBarManager.update();
                    }
                }
            });
        }
    }

    @Override
    public void onStateChanged(@NonNull final ViewState state) {
        // Compares by identity: only a different ViewState instance triggers a rebuild, not a
        // change inside the same instance. Nothing happens before the first onSetup.
        if (lastViewState != null && lastViewState != state) {
            // check instance value because of possible data races.
            updateSoftKeyBar(state);
        }
    }

    @Override
    public void onFocussedPhotoIndexChanged(final int from, final ViewState state) {
        // not needed / not interested
    }

    @Override
    public void onDeviceRotation() {
        // not interested
    }

    @Override
    public void onItemSelected() {
        // not interested
    }

    @Override
    public void onSyncComplete() {
        // not interested
    }

    @Override
    public void onFullScreenStateChange(final boolean isFullScreen) {
        // not interested
    }

    @Override
    public void onSetup() {
        // The first build; it sets lastViewState, so later onStateChanged calls take effect.
        updateSoftKeyBar(stateManager.getCurrentState());
    }

    @Override
    public void onFullScreenStateChange(ViewState state, boolean isFullScreen) {
        // not needed / not interested
    }
}
