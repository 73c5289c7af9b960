package com.amazon.photos.display.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.R;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.provider.BitmapHelper;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Controller for splash screen state, logic and transitions.
 */
public class SplashScreen extends PhotoChrome {

    private static final String TAG = "SplashScreen";

    /**
     * Pending show task. It is non-null only between posting and running or cancellation, so
     * updateSplash can cancel it.
     */
    @CheckForNull
    Runnable showSplashScreen = null;

    /**
     * Android context, used to check if accounts exist.
     */
    private final Context context;

    /**
     * Splash screen content.
     */
    private final View content;

    /**
     * Splash screen register button.
     */
    private final View register;

    /**
     * Constructor.
     * @param context Android context.
     * @param stateManager Photo view StateManager instance.
     * @param parent Android parent view.
     */
    public SplashScreen(final Context context, final StateManager stateManager, final ViewGroup parent) {
        // The chrome root is the chrome_splash_screen group inside parent. The content and
        // register panels are looked up within it.
        super(context, (ViewGroup) parent.findViewById(R.id.chrome_splash_screen), stateManager);
        this.context = context;
        content = view.findViewById(R.id.splash_screen_import);
        register = view.findViewById(R.id.splash_screen_register);
    }

    @Override
    public void onStateChanged(final ViewState state) {
       // The state argument is not used; the splash depends only on the data source, the account
       // and the cloud data.
       updateSplash();
    }

    @Override
    public void onDeviceRotation() {
        // Rotation re-runs the update, so a posted build picks up the layout for the new
        // orientation.
        onStateChanged(stateManager.getCurrentState());
    }

    @Override
    public void onSyncComplete() {
        updateSplash();
    }


    @Override
    protected void updateUI(@NonNull final ViewState state) {
        updateSplash();
    }

    private void updateSplash() {
        // If we have an outstanding runnable waiting to be queued up, remove it in this method.
        // Changing the view mode or the datasource should cause the previous runnable to be cancelled.
        if (showSplashScreen != null) {
            view.removeCallbacks(showSplashScreen);
            showSplashScreen = null;
        }
        // Only the CLOUD data source can show the splash; any other source always fades it out.
        if (stateManager.getDataSource() == DataSource.CLOUD) {
            boolean hasAccount = AmazonAccountManager.hasAmazonAccount(context);
            boolean isEmpty = GlobalScope.getInstance().createCloudMetadataDB().isEmpty();
            // Shown when there is no account or when the cloud data is empty. hasAccount later
            // picks the content panel (account, no data) or the register panel (no account).
            if (!hasAccount || isEmpty) {
                // If we're using the Cloud DataSource and have no registered account or no
                // cloud data for the user, we want to show an account setup screen.
                if (stateManager.getCurrentState().getViewMode() != ViewMode.ALBUM_COVER_VIEW) {
                    // the splash screen is only shown in the album cover view, so navigate there first.
                    stateManager.navigateToRoot();
                } else {
                    // save the handle to a runnable to be called asynchronously.
                    // Calling removeCallbacks( showSplashScreen ) can prevent it from being run.
                    showSplashScreen = new Runnable() {
                        @Override
                        public void run() {
                            buildSplashScreen();
                            showSplashScreen(hasAccount);
                            // Cleared after running, so a later updateSplash does not try to
                            // remove a callback that has already run.
                            showSplashScreen = null;
                        }
                    };
                    // Posted rather than shown at once, so a following update can still cancel it
                    // with removeCallbacks.
                    view.post(showSplashScreen);
                }
            } else {
                // We have an account and cloud media we can display, so hide the splash screen if
                // it's shown.
                ViewHelper.fadeOutView(view, fadeTweener);
            }
        } else {
            ViewHelper.fadeOutView(view, fadeTweener);
        }
    }

    /**
     * Exactly one panel ends up visible: content when hasAccount is true, register otherwise.
     */
    private void showSplashScreen( final boolean hasAccount) {
        (hasAccount ? content : register).setVisibility(View.VISIBLE);
        (hasAccount ? register : content).setVisibility(View.GONE);
        ViewHelper.fadeInView(view, fadeTweener);
    }

    /**
     * Toggles the splash screen on or off.
     * @param isSync Whether it is toggling content (true) or register (false).
     */
    public void debugToggleSplashScreen(final boolean isSync) {
        // Visibility is read now, but the fade is applied later on the view's thread. This does
        // not touch the pending showSplashScreen task.
        if (view.getVisibility() == View.VISIBLE) {
            view.post(new Runnable() {
                public void run() {
                    ViewHelper.fadeOutView(view, fadeTweener);
                }
            });
        } else {
            view.post(new Runnable() {
                public void run() {
                    buildSplashScreen();
                    (isSync ? content : register).setVisibility(View.VISIBLE);
                    (isSync ? register : content).setVisibility(View.GONE);
                    ViewHelper.fadeInView(view, fadeTweener);
                }
            });
        }
    }

    /**
     * Can be called on every show. Each call resets the background and the orientation-dependent
     * spacers, widths and image.
     */
    protected void buildSplashScreen() {

        if (view != null) {
            final int navHeight = DisplayMetrics.getSoftKeyBarSize();
            final View spacer = view.findViewById(R.id.splash_screen_spacer);
            final View splashContent = view.findViewById(R.id.splash_screen_content);
            // Cleared first, so a failed decode leaves no background instead of the image for the
            // previous orientation.
            splashContent.setBackgroundDrawable(null);
            // just reset the splash screen content, and try to add it.
            final DisplayMetrics.Orientation orientation = DisplayMetrics.getOrientation();
            int splashImage;
            final TextView header = (TextView) view.findViewById(R.id.splash_header_label);
            if (orientation == DisplayMetrics.Orientation.LANDSCAPE) {
                splashImage = R.drawable.splash_screen_land;
                header.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.SPLASH_SCREEN_LAND_HEADER_WIDTH));
                view.findViewById(R.id.splash_screen_header_spacer_land).setVisibility(View.VISIBLE);
                view.findViewById(R.id.splash_screen_header_spacer_port).setVisibility(View.GONE);

                view.findViewById(R.id.splash_screen_content_spacer_land).setVisibility(View.VISIBLE);
                view.findViewById(R.id.splash_screen_content_spacer_port).setVisibility(View.GONE);

                // Landscape: the spacer is navHeight wide and zero high, pinned to the
                // bottom-right corner.
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(navHeight, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                spacer.setLayoutParams(params);
            } else {
                splashImage = R.drawable.splash_screen_port;
                header.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.SPLASH_SCREEN_PORT_HEADER_WIDTH));
                view.findViewById(R.id.splash_screen_header_spacer_land).setVisibility(View.GONE);
                view.findViewById(R.id.splash_screen_header_spacer_port).setVisibility(View.VISIBLE);

                view.findViewById(R.id.splash_screen_content_spacer_land).setVisibility(View.GONE);
                view.findViewById(R.id.splash_screen_content_spacer_port).setVisibility(View.VISIBLE);


                // Portrait: the spacer is zero wide and navHeight high, pinned to the same corner.
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, navHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                spacer.setLayoutParams(params);
            }
            // need to decode a bitmap of it
            try {
                BitmapHelper.TrackedBitmap bitmap;
                // Decoded at full screen pixel size. An out-of-memory failure is caught below.
                bitmap = GlobalScope.getInstance().createBitmapHelper().decodeBitmapResource(
                        splashImage, DisplayMetrics.getScreenWidthPX(), DisplayMetrics.getScreenHeightPX());
                splashContent.setBackgroundDrawable(new BitmapDrawable(bitmap.getBitmap()));
            } catch (final BitmapHelper.TrackedBitmapOutOfMemory e) {
                // do nothing if this fails - the splash content is just shown without its background.
            }
        }
    }
}
