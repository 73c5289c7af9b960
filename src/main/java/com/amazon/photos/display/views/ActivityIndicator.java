/*
 * Shows a fading status indicator on a layout found in the root view, reading loading, offline or
 * network unavailable. showDelayed fades it in once the requested delay has passed since the first
 * call after the last hide, and hide fades it back out. Both run through a Tweener whose callbacks
 * on this object set the layout's alpha. The mode field records which way the current tween runs,
 * so either call can reverse or ignore a fade in progress. updateUI runs on each state change and
 * sets forceHide when there is nothing to show, which makes showDelayed hide instead of show.
 */
package com.amazon.photos.display.views;

import android.amazon.dialog.AmazonNoWifiDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.device.managers.NetworkConnectivity;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.tween.Channel;
import com.amazon.photos.tween.TweenListener;
import com.amazon.photos.tween.TweenType;
import com.amazon.photos.tween.Tweener;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Arrays;
import java.util.List;

public class ActivityIndicator extends PhotoChrome implements TweenListener {
    private static final String TAG = "ActivityIndicator";
    /**
     * Full fade time in milliseconds for alpha going from 0 to 1. Partial fades are scaled by the
     * alpha distance still to cover.
     */
    public static final long FADE_DURATION = 64;
    /**
     * Uptime of the first showDelayed call since the last hide. A value of 0 means the delay clock
     * is not running.
     */
    private long startShowTime = 0;
    /**
     * Starts as UNINITIALIZED, a value getIndicatorState never returns, so the first
     * updateIndicator always applies a display.
     */
    private IndicatorState previousIndicatorState = IndicatorState.UNINITIALIZED;

    private enum Mode {
        FADE_IN,
        FADE_OUT
    }

    /**
     * Enum represents different states that the indicator can be in.
     */
    private enum IndicatorState {
        OFFLINE, UNAVAILABLE, LOADING, UNINITIALIZED;

        /**
         * Initializes the correct indicator state based on the current network connectivity/associated data source.
         * @return indicator state
         */
        public static IndicatorState getIndicatorState(final DataSource dataSource, final boolean currentlyOnline, final boolean errorLimitExceeded) {
            // Local data always shows loading. For any other source, being offline takes priority
            // over an exceeded error limit. Offline gives OFFLINE, online with the limit exceeded
            // gives UNAVAILABLE, and online within the limit gives LOADING.
            if (dataSource != DataSource.LOCAL && (!currentlyOnline || errorLimitExceeded)) {
                return (!currentlyOnline) ? IndicatorState.OFFLINE : IndicatorState.UNAVAILABLE;
            } else {
                return IndicatorState.LOADING;
            }
        }
    }

    @NonNull
    protected final Context context;
    @NonNull
    protected final ViewGroup layout;
    @NonNull
    private final TextView indicatorText;
    @NonNull
    private final ProgressBar inidicatorBar;
    @NonNull
    private final ImageView wifiOfflineImage;
    private final NetworkConnectivity networkManager;
    /**
     * Set by updateUI when there is no content. While it is true, showDelayed hides the indicator
     * instead of showing it.
     */
    private boolean forceHide;
    @NonNull
    private final Tweener tweener;
    /**
     * Direction of the running or most recent tween. hide and showDelayed read it to decide
     * whether to reverse a fade, and the tween callbacks read it to decide visibility.
     */
    @NonNull
    protected Mode mode;

    public ActivityIndicator(@NonNull final Context context, @NonNull final StateManager stateManager, @NonNull final ViewGroup rootLayout) {
        super(context, rootLayout, stateManager);

        this.context = context;
        this.layout = (ViewGroup) rootLayout.findViewById(R.id.chrome_activity_indicator);
        this.indicatorText = (TextView) rootLayout.findViewById(R.id.activity_indicator_text);
        this.inidicatorBar = (ProgressBar) rootLayout.findViewById(R.id.activity_indicator_progress);
        this.wifiOfflineImage = (ImageView) rootLayout.findViewById(R.id.activity_indicator_image_offline);
        this.forceHide = false;
        this.tweener = new Tweener(this);

        // hide the loading bar until a load is run
        this.layout.setVisibility(View.GONE);
        // Alpha 0 makes the first fade-in start from fully transparent, and showDelayed computes
        // that fade's length from it.
        this.layout.setAlpha(0.0f);
        this.mode = Mode.FADE_IN;

        this.networkManager = GlobalScope.getInstance().createDeviceStateManager().getNetworkManager();
    }

    public void hide() {
        // Resetting the clock makes the next showDelayed wait its full delay again.
        startShowTime = 0;
        if (tweener.isRunning()) {
            // A running fade-in is stopped and reversed from its current alpha. A running fade-out
            // is left to finish.
            if (mode == Mode.FADE_IN) {
                mode = Mode.FADE_OUT;
                tweener.stop();
            } else { // already in fade out mode
                return;
            }
        }
        final float alpha = layout.getAlpha();
        if (alpha != 0.0f) {
            // The fade time is proportional to the remaining alpha, so fades move at a constant
            // speed. For example, alpha 0.5 gives 0.5 * 64 = 32 ms.
            final long time = (long) ((alpha) * FADE_DURATION);
            mode = Mode.FADE_OUT;
            tweener.start(Arrays.asList(new Channel(TweenType.LINEAR, 0, time, alpha, 0.0f)));
        }
    }

    public boolean showDelayed(final int delayInMillis) {
        // With nothing to show, the indicator is faded out and false is returned.
        if (forceHide) {
            hide();
            return false;
        }
        // Only the first call starts the clock, so repeated calls are measured from that first
        // request.
        if (startShowTime == 0) {
            startShowTime = SystemClock.uptimeMillis();
        }
        int delay = delayInMillis;
        if (tweener.isRunning()) {
            if (mode == Mode.FADE_IN) { // already in fade in mode
                return false;
            }
            // Interrupting a fade-out skips the delay, because the indicator is still partly on
            // screen.
            tweener.stop();
            delay = 0;
        }
        long now = SystemClock.uptimeMillis();
        // Returns true while the delay has not yet passed. For example, with a delay of 500 and
        // the clock started at 1000, a call at 1300 returns true and a call at 1500 goes on to
        // fade in.
        if (now - startShowTime < delay) {
            return true;
        }
        // The displayed content is refreshed only once the delay has passed, just before the
        // fade-in starts.
        updateIndicator();
        float alpha = layout.getAlpha();
        if (alpha == 1.0f) {
            return false;
        }
        // For alpha 0.25 this gives (1 - 0.25) * 64 = 48 ms.
        final long time = (long) ((1.0f - alpha) * FADE_DURATION);
        mode = Mode.FADE_IN;
        tweener.start(Arrays.asList(new Channel(TweenType.LINEAR, 0, time, alpha, 1.0f)));
        return false;
    }

    /**
     * Switches the indicator between the loading, offline and unavailable displays when the state changes.
     * The offline and unavailable displays show the offline image and open an AmazonNoWifiDialog when clicked.
     */
    private void updateIndicator() {
        final DataSource currentDataSource = stateManager.getDataSource();
        final boolean currentlyOnline = networkManager.isNetworkConnected();
        final boolean errorLimitExceeded = networkManager.hasExceededErrorLimit();
        final IndicatorState currentIndicatorState = IndicatorState.getIndicatorState(currentDataSource, currentlyOnline, errorLimitExceeded);
        // The views are touched only when the state changes, so repeated calls in the same state
        // do no UI work.
        if (previousIndicatorState != currentIndicatorState) {
            previousIndicatorState = currentIndicatorState;
            switch(currentIndicatorState) {
                case LOADING:
                    showLoadingIndicator();
                    break;
                case OFFLINE:
                    showNoConnectivity();
                    break;
                // Reached for UNAVAILABLE.
                default:
                    showUnreliableConnectivity();
                    break;
            }
        }
    }

    private void showLoadingIndicator() {
        // Posted to the layout so the view changes run on the UI thread. Clickability is turned
        // off here after the offline displays turned it on.
        layout.post(new Runnable() {
            @Override
            public void run() {
                inidicatorBar.setVisibility(View.VISIBLE);
                wifiOfflineImage.setVisibility(View.GONE);
                indicatorText.setText(R.string.adrive_photosclient_fire_activity_indicator_loading);
                layout.setClickable(false);
            }
        });
    }

    /**
     * Matches showNoConnectivity except for the message: the progress bar is hidden, the offline
     * image is shown, and a click opens the no-Wi-Fi dialog.
     */
    private void showUnreliableConnectivity() {
        layout.post(new Runnable() {
            @Override
            public void run() {
                inidicatorBar.setVisibility(View.GONE);
                wifiOfflineImage.setVisibility(View.VISIBLE);
                indicatorText.setText(R.string.adrive_photosclient_fire_activity_indicator_network_unavailable);
                layout.setClickable(true);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new AmazonNoWifiDialog(context).show();
                    }
                });
            }
        });
    }

    /**
     * Used for OFFLINE.
     */
    private void showNoConnectivity() {
        layout.post(new Runnable() {
            @Override
            public void run() {
                inidicatorBar.setVisibility(View.GONE);
                wifiOfflineImage.setVisibility(View.VISIBLE);
                indicatorText.setText(R.string.adrive_photosclient_fire_activity_indicator_network_offline);
                layout.setClickable(true);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new AmazonNoWifiDialog(context).show();
                    }
                });
            }
        });
    }

    @Override
    public void onBeginTween(final List<Channel> channels) {
        // Visibility is switched on only for a fade-in, and a fade-out leaves the layout visible
        // until onEndTween. The alpha jumps to the channel's start value so the view matches where
        // the tween begins.
        layout.post(new Runnable() {
            @Override
            public void run() {
                if (mode == Mode.FADE_IN) {
                    layout.setVisibility(View.VISIBLE);
                }
                float alpha = channels.get(0).getStartValue();
                layout.setAlpha(alpha);
            }
        });
        Log.v(TAG, "In Tween beginning on loading bar");
    }

    @Override
    public void onTween(final List<Channel> channels) {
        layout.post(new Runnable() {
            @Override
            public void run() {
                // Skips setAlpha when the value has not changed since the last frame.
                float alpha = channels.get(0).getValue();
                float oldAlpha = layout.getAlpha();
                if (alpha != oldAlpha) {
                    layout.setAlpha(alpha);
                }
            }
        });
    }

    @Override
    public void onEndTween() {
        Log.v(TAG, "In Tween finished on loading bar");
        // Only a finished fade-out removes the layout. A finished fade-in leaves it visible at its
        // final alpha.
        if (mode == Mode.FADE_OUT) {
            ViewHelper.postVisibility(layout, View.GONE);
        }
    }

    @Override
    protected void updateUI(final ViewState state) {
        // With a local source, the indicator hides when the state manager has nothing. With any
        // other source, it hides when there is no Amazon account or the cloud metadata database is
        // empty. Clearing forceHide does not show the indicator; that waits for the next
        // showDelayed.
        if (stateManager.getDataSource() == DataSource.LOCAL) {
            if (this.stateManager.isEmpty()) {
                forceHide = true;
                hide();
            } else {
                forceHide = false;
            }
        } else {
            boolean hasAmazonAccount = AmazonAccountManager.hasAmazonAccount(this.context);
            boolean dbEmpty = GlobalScope.getInstance().createCloudMetadataDB().isEmpty();
            if (!hasAmazonAccount || dbEmpty) {
                forceHide = true;
                hide();
            } else {
                forceHide = false;
            }
        }
    }

    @Override
    public void onStateChanged(ViewState newCurrentState) {
        updateUI(newCurrentState);
    }

    /**
     * Programatically sets the color of indicatorText Text in ActivityIndicator.
     */
    public void setIndicatorTextColor(int color){
        this.indicatorText.setTextColor(color);
    }
}
