/*
 * Drives the first-run welcome screen: setupUIHooks finds the welcome graphic, times the
 * get-started button and continues only when online, and asks an A/B test whether to show a
 * learn-more button. When that test says yes, a second test supplies the page URL. Clicking the
 * button then opens that page in a WebView inside a dialog as wide as the display less a padding.
 * init picks the marketplace-specific graphic but relies on welcomeGraphic, which only
 * setupUIHooks assigns, so it must be called afterwards. pageUrl is written by one asynchronous
 * callback and read by the button's click handler.
 */
package com.amazon.gallery.framework.kindle.ftue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.gallery.foundation.metrics.amazoninsights.AmazonInsightsHelper;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.R;
import com.amazon.gallery.framework.kindle.metrics.customer.FTUEMetrics;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.account.Endpoint;
import com.amazon.insights.AmazonInsights;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.Variation;
import com.amazon.insights.VariationSet;

public class FTUEWelcomeDelegate extends FTUEMetricDelegateBase {
    /**
     * Fetched from the activity's application beans; if it is null, setupUIHooks skips the A/B
     * test entirely and the learn-more button is never shown.
     */
    AmazonInsights amazonInsights;
    /**
     * Set by the page-URL test callback and null until that result arrives; while it is null, a
     * learn-more click does nothing.
     */
    String pageUrl;
    /**
     * Supplied by the caller; shown while the learn-more page loads and hidden when the load
     * finishes.
     */
    Dialog spinnerDialog;
    BeanAwareActivity activity;
    static final String TAG = FTUEWelcomeDelegate.class.getName();

    /**
     * Null until setupUIHooks runs, so a call to init before then, or with a null endpoint,
     * chooses no graphic.
     */
    private ImageView welcomeGraphic = null;
    private NetworkConnectivity networkConnectivity;

    public FTUEWelcomeDelegate(BeanAwareActivity activity,
                              NetworkConnectivity networkConnectivity,
                              Dialog spinnerDialog) {
        this.activity = activity;
        this.networkConnectivity = networkConnectivity;
        this.spinnerDialog = spinnerDialog;
        this.amazonInsights = activity.getApplicationBean(Keys.AMAZON_INSIGHTS);
    }

    /**
     * Picks the welcome graphic that matches the endpoint's marketplace.
     */
    public final void init(final Endpoint endpoint) {
        if (endpoint != null && welcomeGraphic != null) {
            if (endpoint.getMarketplace() == Endpoint.Marketplace.CHINA) {
                // Posting to the view runs the background change on the UI thread, so init may be
                // called from any thread.
                welcomeGraphic.post(new Runnable() {
                    @Override
                    public final void run() {
                        welcomeGraphic.setBackgroundResource(R.drawable.welcome_cloud_china);
                    }
                });
            } else {
                welcomeGraphic.post(new Runnable() {
                    @Override
                    public final void run() {
                        welcomeGraphic.setBackgroundResource(R.drawable.welcome_cloud);
                    }
                });
            }
        }
    }

    public final void setupUIHooks(final View rootView, final AddPhotosManager.AddPhotosDelegate addPhotosDelegate) {
        welcomeGraphic = (ImageView) rootView.findViewById(R.id.welcome_graphic);

        View getStartedButton = rootView.findViewById(R.id.ftue_button);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Records the time the user took to press the button, as uptime elapsed since
                // startTime; it is recorded before the connectivity check, so offline clicks are
                // timed too.
                profiler.trackTimer(FTUEMetrics.MetricsEvent.GetStartedClicked, SystemClock.uptimeMillis() - startTime);
                // The flow continues only when promptIfOffline returns false; the add-photos
                // delegate then gets onSuccess with a null argument.
                if (!networkConnectivity.promptIfOffline(activity, false)) {
                    addPhotosDelegate.onSuccess(null);
                }
            }
        });

        if (amazonInsights == null) {
            GLogger.e(TAG, "Missed AB Testing, instance is not initialized");
            return;
        }

        // A/B test decides whether the "learn more" button is shown and which page it opens
        final String localizedProject = AmazonInsightsHelper.getLocalizedProject(activity, "FTUE Learn More Button");
        // The callback may arrive after setupUIHooks has already returned, so everything below
        // runs later and on the callback's thread.
        amazonInsights.getABTestClient().getVariations(localizedProject).setCallback(new InsightsCallback<VariationSet>() {
            @Override
            public void onComplete(VariationSet result) {
                Variation variation = result.getVariation(localizedProject);
                final boolean showButton = variation.getVariableAsBoolean("ShowButton");
                final String buttonText = variation.getVariableAsString("ButtonText");
                GLogger.i(TAG, "Show learn more button test result: %b", showButton);

                // When the test says not to show the button, no page test is requested and the
                // button is left as the layout defines it.
                if (showButton) {
                    final String pageProject = AmazonInsightsHelper.getLocalizedProject(activity, "FTUE Learn More Page");
                    // The page test runs alongside showing the button, so the button can appear
                    // before pageUrl is known.
                    amazonInsights.getABTestClient().getVariations(pageProject).setCallback(new InsightsCallback<VariationSet>() {
                        @Override
                        public void onComplete(VariationSet result) {
                            Variation variation = result.getVariation(pageProject);
                            pageUrl = variation.getVariableAsString("PageUrl");
                        }
                    });

                    // View updates go through runOnUiThread so they happen on the UI thread
                    // whichever thread delivered the test result.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView learnMoreButton = (TextView) rootView.findViewById(R.id.learn_more_button);
                            learnMoreButton.setText(buttonText);
                            learnMoreButton.setVisibility(View.VISIBLE);
                            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clicks made before the page test answers are ignored rather
                                    // than loading a null URL.
                                    if (pageUrl != null) {
                                        GLogger.i(TAG, "Show learn more page test result: %s", pageUrl);
                                        activity.getApplicationBean(Keys.AMAZON_INSIGHTS_HELPER)
                                                .recordEvent(AddPhotosManager.MetricsEvent.LearnMoreOpened);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                                WebView webView = new WebView(activity);
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.setView(webView);
                                                // Every page the WebView starts loading shows the
                                                // shared spinner, and each finished load hides it
                                                // again.
                                                webView.setWebViewClient(new WebViewClient() {
                                                    @Override
                                                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                                        spinnerDialog.show();
                                                    }

                                                    @Override
                                                    public void onPageFinished(WebView view, String url) {
                                                        spinnerDialog.hide();
                                                    }
                                                });
                                                webView.loadUrl(pageUrl);
                                                alertDialog.show();
                                                // Copies the dialog window's current attributes so
                                                // that only the width is changed.
                                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                                Window window = alertDialog.getWindow();
                                                lp.copyFrom(window.getAttributes());
                                                Display display = activity.getWindowManager().getDefaultDisplay();
                                                Point pt = new Point();
                                                display.getSize(pt);
                                                // Width is the display width less the side padding,
                                                // truncated to int; for example, a 1200 px wide
                                                // display with 96 px padding gives a 1104 px dialog.
                                                lp.width = pt.x - (int) activity.getResources().getDimension(R.dimen.ftue_welcome_learn_more_side_padding);
                                                window.setAttributes(lp);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
