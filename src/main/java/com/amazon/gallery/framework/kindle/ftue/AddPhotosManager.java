/*
 * Drives the add-photos pages that sit over a gallery activity: a welcome page plus mobile,
 * desktop and Facebook pages, each backed by a delegate that reports success or failure back here.
 * A host activity calls attachToActivity to bind views and build delegates, and detachFromActivity
 * to drop them. Nearly every method checks the attached flag first and does nothing while
 * detached. In FLOW mode each success or skip calls proceedToNext, which loads the endpoint and
 * then opens the page getNextScreen picks; in SINGLE mode it just closes the current page.
 * Endpoint and contact info are fetched on AsyncTasks that write shared fields and then run a
 * callback, and a notification bar slides in with results and hides itself after three seconds.
 */
package com.amazon.gallery.framework.kindle.ftue;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.account.AccountChangeListener;
import com.amazon.gallery.framework.gallery.actions.FacebookHelper;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.gallery.widget.sics.SicsBackgroundHelper;
import com.amazon.gallery.framework.gallery.widget.sics.SicsManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.ParentalControl;
import com.amazon.gallery.framework.kindle.R;
import com.amazon.gallery.framework.kindle.activity.CollectionListActivity;
import com.amazon.gallery.framework.kindle.activity.GalleryActivity;
import com.amazon.gallery.framework.kindle.activity.GalleryActivity.Screen;
import com.amazon.gallery.framework.kindle.activity.ViewActivity;
import com.amazon.gallery.framework.kindle.auth.AuthenticationManager;
import com.amazon.gallery.framework.kindle.metrics.customer.AddPhotosMetrics;
import com.amazon.gallery.framework.kindle.metrics.customer.FTUEMetrics;
import com.amazon.gallery.framework.kindle.ui.LeftNavController;
import com.amazon.gallery.framework.kindle.ui.NoContentOverlayImpl;
import com.amazon.gallery.framework.kindle.ui.NoContentOverlayStringParams;
import com.amazon.gallery.framework.kindle.ui.VisibilityAnimator;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.account.Endpoint;
import com.amazon.gallery.framework.network.http.senna.model.ContactInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for account changes so that cached contact info is dropped when the account changes.
 * Most public methods are synchronized on this instance, and the task callbacks that touch
 * delegates or the spinner lock the same monitor, so UI-thread calls and background results do not
 * interleave on shared fields.
 */
public class AddPhotosManager implements AccountChangeListener {
    /**
     * Last endpoint seen. loadEndpoint refreshes it from the endpoint manager's cache on every
     * call, and the background fetch also writes it. While it is null, getNextScreen treats the
     * marketplace as not CHINA.
     */
    private Endpoint endpoint = null;
    private static final String TAG = AddPhotosManager.class.getName();

    /**
     * SINGLE shows one page and closes it on success, while FLOW chains pages through
     * getNextScreen. The mode also picks which metrics object the delegates log to.
     */
    public static enum Mode {
        SINGLE, FLOW
    }

    /**
     * Volatile because GetContactInfoRunner writes it from a background thread. Any account
     * registration or deregistration clears it, so the next mobile or desktop page fetches it
     * again.
     */
    volatile ContactInfo contactInfo;
    private NetworkConnectivity networkConnectivity;
    private DialogManager dialogManager;
    private FacebookHelper facebookHelper;
    private BeanAwareActivity activity;
    private final RestClient restClient;
    /**
     * The mode and the tracked screen both survive detachFromActivity, so attachToActivity can
     * reopen the same page on a recreated activity. The screen is GALLERY when no add-photos page
     * is open.
     */
    private Mode mode = Mode.SINGLE;
    private Screen screen =GalleryActivity.Screen.GALLERY;

    private View ftueDesktopLayout;
    private View ftueWelcomeLayout;
    private View ftueMobileLayout;
    private View chromeBreadcrumbBar;

    private NoContentOverlayImpl noContentOverlay;

    private ShowOverlayListener showOverlayListener;

    private View ftueFacebooklayout;

    /**
     * Static, so a Facebook import requested while nothing is attached survives until
     * attachToActivity runs and checks it at its end.
     */
    private static boolean pendingFacebookImport = false;

    private FTUEDesktopDelegate ftueDesktopDelegate;
    private FTUEWelcomeDelegate ftueWelcomeDelegate;
    private FTUEMobileDelegate ftueMobileDelegate;
    private FTUEFacebookDelegate ftueFacebookDelegate;
    private ParentalControl parentalControl;

    private View notificationBar;
    private AuthenticationManager authenticationManager;

    private final FTUEMetrics ftueProfiler;

    private final AddPhotosMetrics addPhotosProfiler;

    private Dialog spinnerDialog;

    private boolean fullScreen = false;
    /**
     * True only from the end of attachToActivity until detachFromActivity, which is the window in
     * which the activity, page views and delegates are non-null.
     */
    private boolean attached = false;
    /**
     * Set by handleActivityResult for the registration request code. The next attachToActivity
     * consumes it and resets it.
     */
    private boolean returnedFromRegistration = false;

    private SicsBackgroundHelper sicsBackgroundHelper;

    /**
     * Posted on the notification bar by scheduleNotificationBarDismissal and removed before each
     * new message, so only the latest message's timer hides the bar.
     */
    private final Runnable hideNotificationBarRunnable = new Runnable() {
        @Override
        public void run() {
            notificationBarAnimator.hide();
        }
    };

    /**
     * Slides the notification bar in and out by animating translationY over 375 ms. Building the
     * show animation also arms the three-second auto-hide.
     */
    private final VisibilityAnimator notificationBarAnimator = new VisibilityAnimator() {
        @Override
        protected long getDuration() {
            return 375L;
        }

        @Override
        protected ValueAnimator getShowAnimator() {
            scheduleNotificationBarDismissal();
            return ObjectAnimator.ofFloat(notificationBar, "translationY", 0.0F);
        }

        @Override
        protected ValueAnimator getHideAnimator() {
            // Before the first layout the bar's height is 0, so the bar is measured unconstrained.
            // If that still gives 0, it slides up by a fixed 100 pixels. Example: a bar 48 px tall
            // animates from translationY 0 to -48.
            int height = notificationBar.getHeight();
            if (height == 0) {
                notificationBar.measure(0, 0);
                height = notificationBar.getMeasuredHeight();
            }
            return ObjectAnimator.ofFloat(notificationBar, "translationY", new float[] { height != 0 ? -height : -100.0F });
        }

        @Override
        protected void onHidden() {
        }
    };
    /**
     * Non-null while an endpoint fetch is in flight. loadEndpoint checks it so that it never
     * starts a second fetch, and the spinner subclass clears it on finish or cancel.
     */
    private LoadingEndpointAsyncRunner loadingEndpointRunner;

    /**
     * Builds two metrics wrappers over the same profiler, one for the FTUE flow and one for
     * single-page add-photos use. It also builds the overlay, which keeps a reference back to this
     * manager. Views and delegates are not created until attachToActivity.
     */
    public AddPhotosManager(AuthenticationManager authenticationManager, RestClient restClient, NetworkConnectivity networkConnectivity, DialogManager dialogManager, FacebookHelper facebookHelper, ParentalControl parentalControl, Profiler appProfiler) {
        ftueProfiler = new FTUEMetrics(appProfiler);
        addPhotosProfiler = new AddPhotosMetrics(appProfiler);

        this.authenticationManager = authenticationManager;

        this.networkConnectivity = networkConnectivity;
        this.dialogManager = dialogManager;
        this.facebookHelper = facebookHelper;
        this.parentalControl = parentalControl;
        this.restClient = restClient;
        noContentOverlay = new NoContentOverlayImpl(this);
    }

    @Override
    public void onAccountRegistered() {
        contactInfo = null;
        if (sicsBackgroundHelper != null) {
            sicsBackgroundHelper.clearImage();
        }
    }

    @Override
    public void onAccountDeregistered() {
        contactInfo = null;
    }

    /**
     * Returns the overlay only while attached, and null otherwise. If the overlay has no
     * marketplace yet, this starts an endpoint load with an empty callback, purely for its side
     * effect of setting the marketplace.
     */
    public synchronized NoContentOverlayImpl getNoContentOverlay() {
        if (attached) {
            if (null != noContentOverlay) {
                // Load the endpoint so the overlay knows its marketplace
            	if (noContentOverlay.getMarketplace() == null) {
	                loadEndpoint(new Runnable() { public void run() { }});
            	}
            }
            return noContentOverlay;
        }
        return null;
    }

    public AddPhotosMetrics getAddPhotosProfiler() {
        return addPhotosProfiler;
    }

    /**
     * Binds to a new activity. It looks up the page views, builds a fresh spinner and delegates,
     * wires the click handlers, and only then sets attached. The order matters:
     * setDelegateProfiler and the setup methods dereference the delegates, and startFTUEFlow and
     * openPage do nothing until attached is true. Afterwards it handles a pending registration
     * return, reopens the page that was showing before, and retries a Facebook import that was
     * deferred while detached.
     */
    public synchronized void attachToActivity(BeanAwareActivity activity, LeftNavController leftNavController, ShowOverlayListener showOverlayListener, SicsManager sicsManager) {
        this.activity = activity;
        fullScreen = !(activity instanceof CollectionListActivity);
        this.showOverlayListener = showOverlayListener;
        this.notificationBar = activity.findViewById(R.id.collection_list_status_bar);

        notificationBarAnimator.setView(notificationBar);
        // A fresh spinner per activity, shared by all four delegates and by the endpoint fetch.
        // Tapping outside it does not cancel it.
        this.spinnerDialog = new ProtectedDialog(activity);
        this.spinnerDialog.setCanceledOnTouchOutside(false);

        chromeBreadcrumbBar = activity.findViewById(R.id.chrome_breadcrumb_bar);

        ftueWelcomeLayout = activity.findViewById(R.id.ftue_welcome_layout);
        ftueDesktopLayout = activity.findViewById(R.id.desktop_ftue_page);
        ftueMobileLayout = activity.findViewById(R.id.mobile_ftue_page);
        ftueFacebooklayout = activity.findViewById(R.id.facebook_ftue_page);

        this.ftueWelcomeDelegate = new FTUEWelcomeDelegate(activity, this.networkConnectivity, this.spinnerDialog);
        this.ftueMobileDelegate = new FTUEMobileDelegate(activity, this.restClient, this.networkConnectivity, this.spinnerDialog, this.dialogManager);
        this.ftueDesktopDelegate = new FTUEDesktopDelegate(activity, this.spinnerDialog, this.restClient, this.networkConnectivity, this.dialogManager);
        this.ftueFacebookDelegate = new FTUEFacebookDelegate(activity, this.restClient, this.networkConnectivity, this.facebookHelper, this.spinnerDialog, this.parentalControl);

        NoContentOverlayStringParams p = new NoContentOverlayStringParams();
        p.emptyCloudLabel = activity.getString(R.string.adrive_gallery_common_empty_cloud);
        p.emptyCameraLabel = activity.getString(R.string.adrive_gallery_common_empty_camera_roll);
        p.emptyLibraryLabel = activity.getString(R.string.adrive_gallery_common_empty_library);
        p.addPhotosVideoLibrary = activity.getString(R.string.adrive_gallery_common_ftue_add_photos_header_videos_library);
        p.addPhotosCloud = activity.getString(R.string.adrive_gallery_common_ftue_add_photos_header_cloud);
        p.addPhotosDevice = activity.getString(R.string.adrive_gallery_common_ftue_add_photos_header);
        p.addPhotosLibrary = activity.getString(R.string.adrive_gallery_common_ftue_add_photos_header_library);
        // Each label is resolved from the current activity's resources and handed to the overlay,
        // together with a Handler bound to the calling thread's looper.
        this.noContentOverlay.attach(this.activity, activity.findViewById(R.id.no_content_overlay), p, new Handler(), leftNavController, showOverlayListener);
        this.noContentOverlay.setPickerMode(false);

        sicsBackgroundHelper = new SicsBackgroundHelper(activity,
                sicsManager.getSicsCache("GalleryBgSICSCache"),
                "ftue_background.jpg");

        setDelegateProfiler();
        setupWelcomePage();
        setupDesktopPage();
        setupMobilePage();
        setupFacebookPage();

        attached = true;

        // Beans are told about the new account only if an account now exists. The flag is cleared
        // either way, so a later reattach does not repeat this.
        if (returnedFromRegistration) {
            if (this.isAccountRegistered()) {
                activity.getApplicationBean(Keys.HTTP_FACTORY).onAccountRegistered();
                activity.getApplicationBean(Keys.USER_MANAGER).onAccountRegistered();

                // Skipped when the started flag is already set, so a user who has seen the flow
                // before is not sent through it again.
                if(!this.hasStartedFTUE()) {
                    this.startFTUEFlow();
                }
            }
            returnedFromRegistration = false;
        }

        // Reopens the page recorded in screen. When that is GALLERY, this only resets the
        // breadcrumb bar and the orientation.
        openPage(this.screen, this.mode);

        if(pendingFacebookImport) {
            getFacebookPhotos();
        }
    }

    /**
     * Dismisses a visible spinner, hides the notification bar and detaches the overlay. It then
     * drops the activity, the page views and the delegates. The screen and mode are kept for the
     * next attachToActivity.
     */
    public synchronized void detachFromActivity() {
        if (attached) {
            this.activity = null;
            if (null != spinnerDialog && spinnerDialog.isShowing()) {
                spinnerDialog.dismiss();
                spinnerDialog = null;
            }

            if (null != notificationBar) {
                notificationBar.setVisibility(View.GONE);
            }

            if (attached && noContentOverlay != null) {
                noContentOverlay.detach();
            }

            chromeBreadcrumbBar = null;
            ftueDesktopLayout = null;
            ftueWelcomeLayout = null;
            ftueMobileLayout = null;
            ftueFacebooklayout = null;
            ftueDesktopDelegate = null;
            ftueWelcomeDelegate = null;
            ftueMobileDelegate = null;
            ftueFacebookDelegate = null;
            
            attached = false;
        }
    }
    
    /**
     * Cancelling the spinner task makes it run onCancelled instead of onPostExecute, so its
     * pending callback is never run.
     */
    public synchronized void onDestroy() {
        if (null != loadingEndpointRunner) {
            loadingEndpointRunner.cancel(true);
            loadingEndpointRunner = null;
        }
    }

    /**
     * An account counts as registered when the authentication manager reports a non-null account
     * id.
     */
    public boolean isAccountRegistered() {
        return this.authenticationManager.getAccountId() != null;
    }

    /**
     * Starts the system add-account screen with request code 974, the same code whose case in
     * handleActivityResult sets returnedFromRegistration.
     */
    public synchronized void launchRegisterSettingsPage() {
        if (attached) {
            Intent intent = new Intent("com.amazon.dcp.sso.AddAccount");
            activity.startActivityForResult(intent, 974);
        }
    }

    /**
     * Both visibility checks read the views directly, so they reflect what is on screen rather
     * than the screen field.
     */
    public synchronized boolean isWelcomeScreenShown() {
        return attached && ftueWelcomeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * True if the mobile, desktop or Facebook page is visible. The welcome page does not count.
     */
    public synchronized boolean isFTUEScreenShowing() {
        return attached && (ftueDesktopLayout.getVisibility() == View.VISIBLE
                || ftueMobileLayout.getVisibility() == View.VISIBLE || ftueFacebooklayout
                .getVisibility() == View.VISIBLE);
    }

    /**
     * Acts only when the tracked screen is WELCOME. Closing without the orientation reset and then
     * unlocking orientation here gives the same result in either mode.
     */
    public synchronized void closeWelcomePageIfShown() {
        if (attached) {
            if (this.screen == GalleryActivity.Screen.WELCOME) {
                closePage(GalleryActivity.Screen.WELCOME, false);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    public synchronized void closeActivePage() {
    	if (attached) {
            closePage(this.screen, false);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    }
    
    /**
     * In FLOW mode this logs a back-button dismissal metric for the page being closed, then closes
     * it. The welcome and gallery screens log nothing.
     */
    public synchronized void closeActivePageFromBackButton() {
        switch(screen) {
            case DESKTOP:
                if(mode  == Mode.FLOW){
                    ftueDesktopDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.PCScreenDismissedBackButton);
                }
                break;
            case MOBILE:
                if(mode  == Mode.FLOW){
                    ftueDesktopDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.MobileDismissedBackButton);
                }
                break;
            case FACEBOOK:
                if(mode  == Mode.FLOW){
                    ftueDesktopDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.FacebookScreenDismissedBackButton);
                }
                break;
        }
        closeActivePage();
    }

    /**
     * Opens the welcome page in FLOW mode in two cases: the caller's condition holds and no
     * add-photos page is visible, or the started flag was never set. Example: a false condition
     * with the flag unset still opens it, while a true condition with the desktop page showing and
     * the flag set does not.
     */
    public synchronized boolean launchFTUEFlowIfNeeded(boolean condition) {
        if (attached && ((condition && !this.isFTUEScreenShowing()) || !this.hasStartedFTUE())) {
            this.openPage(Screen.WELCOME, Mode.FLOW);
            return true;
        }
        return false;
    }

    /**
     * Reads the started flag from the app's private preferences. While detached there is no
     * activity to read from, so it reports false.
     */
    private synchronized boolean hasStartedFTUE() {
        if (attached) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(
                    "galleryKindleSharedPrefs", 0);
            return sharedPreferences.getBoolean("started_ftue_flag", false);
        }
        return false;
    }

    /**
     * Records that the flow has started before advancing, so later launches skip the automatic
     * welcome page; apply writes asynchronously. Example: from WELCOME in FLOW mode, the next page
     * is MOBILE.
     */
    private synchronized void startFTUEFlow() {
        if (attached) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(
                    "galleryKindleSharedPrefs", 0);
            sharedPreferences.edit().putBoolean("started_ftue_flag", true).apply();
            proceedToNext();
        }
    }

    private synchronized void setupWelcomePage() {
        this.ftueWelcomeDelegate.profiler = this.ftueProfiler;
        // The welcome page's continue action. An unregistered user is sent to registration, and
        // the flow resumes through attachToActivity on their return; a registered user moves
        // straight on.
        this.ftueWelcomeDelegate.setupUIHooks(ftueWelcomeLayout, new AddPhotosDelegate() {
            @Override
            public void onSuccess(String message) {
                if (!isAccountRegistered()) {
                    launchRegisterSettingsPage();
                } else {
                    startFTUEFlow();
                }
            }

            // Failures reported by the welcome delegate are ignored.
            @Override
            public void onFailure(String message) {
            }
        });

        // Closing the welcome page also sets the started flag, so dismissing it counts as having
        // seen the flow.
        ftueWelcomeLayout.findViewById(R.id.ftue_x_mark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == Mode.FLOW) {
                    ftueWelcomeDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.WelcomeDismissedCloseButton);
                }

                SharedPreferences sharedPreferences = activity.getSharedPreferences(
                        "galleryKindleSharedPrefs", 0);
                sharedPreferences.edit().putBoolean(
                        "started_ftue_flag", true).apply();

                closePage(GalleryActivity.Screen.WELCOME, true);

            }
        });
    }

    /**
     * Same wiring as the mobile and desktop pages. Success shows any message and advances, failure
     * shows the message as an error, skip advances, and the close mark closes the page and unlocks
     * orientation.
     */
    private synchronized void setupFacebookPage() {
        this.ftueFacebookDelegate.setupUIHooks(ftueFacebooklayout, new AddPhotosDelegate() {
            @Override
            public void onSuccess(String message) {
                if (message != null) {
                    setNotification(message);
                }
                proceedToNext();
            }

            @Override
            public void onFailure(String message) {
                showErrorNotification(message);
            }
        });

        ftueFacebooklayout.findViewById(R.id.ftue_skip_link).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mode  == Mode.FLOW){
                            ftueFacebookDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.FacebookScreenDismissedDoNotUseButton);
                        }
                        proceedToNext();
                    }
                });

        ftueFacebooklayout.findViewById(R.id.ftue_x_mark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode  == Mode.FLOW){
                    ftueFacebookDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.FacebookScreenDismissedCloseButton);
                }
                closePage(GalleryActivity.Screen.FACEBOOK, true);
            }
        });
    }

    /**
     * Hides the on-screen keyboard using the window token of the tapped view. The mobile page has
     * a text field, so its skip and close handlers call this before leaving.
     */
    private synchronized void hideSoftkeyBar(View v) {
        if (attached) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != manager) {
                manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    private synchronized void setupMobilePage() {
        this.ftueMobileDelegate.setupUIHooks(ftueMobileLayout, new AddPhotosDelegate() {
            @Override
            public void onSuccess(String message) {
                if (message != null) {
                    setNotification(message);
                }
                proceedToNext();
            }

            @Override
            public void onFailure(String message) {
                showErrorNotification(message);
            }
        });

        ftueMobileLayout.findViewById(R.id.ftue_skip_link).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mode  == Mode.FLOW){
                            ftueMobileDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.MobileDismissedDoNotUseButton);
                        }
                        hideSoftkeyBar(v);
                        proceedToNext();
                    }
                });

        ftueMobileLayout.findViewById(R.id.ftue_x_mark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode  == Mode.FLOW){
                    ftueMobileDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.MobileDismissedCloseButton);
                }
                hideSoftkeyBar(v);
                closePage(GalleryActivity.Screen.MOBILE, true);
            }
        });
    }

    private synchronized void setupDesktopPage() {
        this.ftueDesktopDelegate.setupUIHooks(ftueDesktopLayout, new AddPhotosDelegate() {
            @Override
            public void onSuccess(String message) {
                if (message != null) {
                    setNotification(message);
                }
                proceedToNext();
            }

            @Override
            public void onFailure(String message) {
                showErrorNotification(message);
            }
        });

        ftueDesktopLayout.findViewById(R.id.ftue_skip_link).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mode  == Mode.FLOW){
                            ftueDesktopDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.PCScreenDismissedDoNotUseButton);
                        }
                        proceedToNext();
                    }
                });

        ftueDesktopLayout.findViewById(R.id.ftue_x_mark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode  == Mode.FLOW){
                    ftueDesktopDelegate.logTimerMetric(FTUEMetrics.MetricsEvent.PCScreenDismissedCloseButton);
                }
                closePage(GalleryActivity.Screen.DESKTOP, true);
            }
        });
    }

    /**
     * In FLOW mode the next page depends on the marketplace, so the endpoint is loaded first and
     * the choice is made in its callback, which reads screen at that moment. The callback may run
     * at once or after a network fetch. If the fetch throws a TerminalException, endpoint stays
     * null and DESKTOP is followed by FACEBOOK.
     */
    private synchronized void  proceedToNext() {
        if (attached) {
            switch (mode) {
                case SINGLE:
                    closePage(this.screen, true);
                    break;
                case FLOW:
                    loadEndpoint(new Runnable() {
                        public void run() {
                            GalleryActivity.Screen nextScreen = getNextScreen(screen, endpoint);
                            openPage(nextScreen, mode);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Fixed order of WELCOME, MOBILE, DESKTOP, then FACEBOOK, except that the CHINA marketplace
     * returns GALLERY after DESKTOP. From FACEBOOK the default also returns GALLERY, and openPage
     * with GALLERY closes the current page. Example: at DESKTOP with a null endpoint, the next
     * page is FACEBOOK.
     */
    private synchronized GalleryActivity.Screen getNextScreen(Screen currentScreen, Endpoint endpoint) {
        switch (currentScreen) {
            case GALLERY:
                if (mode == Mode.FLOW) {
                    return Screen.WELCOME;
                }
                // outside the flow, fall through to the mobile page
            case WELCOME:
                return Screen.MOBILE;

            case MOBILE:
                return Screen.DESKTOP;

            case DESKTOP:
                if (endpoint != null && endpoint.getMarketplace() == Endpoint.Marketplace.CHINA) {
                    return Screen.GALLERY;
                }
                return Screen.FACEBOOK;

            default:
            	return Screen.GALLERY;
        }

    }

    /**
     * Success messages go in the notification text view and hide the plain status text view;
     * showErrorNotification does the reverse. Pending hide callbacks are removed first so an older
     * timer cannot hide the new message early, and the show animation arms a fresh one.
     */
    private synchronized void setNotification(String message) {
        if (attached && null != notificationBar) {
            notificationBar.removeCallbacks(hideNotificationBarRunnable);
            TextView collectionBarText = (TextView)notificationBar.findViewById(R.id.collection_list_status_bar_notification_text);
            collectionBarText.setText(message);
            notificationBar.findViewById(R.id.collection_list_status_bar_notification_text).setVisibility(View.VISIBLE);
            notificationBar.findViewById(R.id.collection_list_status_bar_text).setVisibility(View.GONE);
            notificationBarAnimator.show();
        }
    }

    private synchronized void showErrorNotification(String message) {
        if (attached && null != notificationBar) {
            notificationBar.removeCallbacks(hideNotificationBarRunnable);
            TextView collectionBarText = (TextView)notificationBar.findViewById(R.id.collection_list_status_bar_text);
            collectionBarText.setText(message);
            notificationBar.findViewById(R.id.collection_list_status_bar_notification_text).setVisibility(View.GONE);
            notificationBar.findViewById(R.id.collection_list_status_bar_text).setVisibility(View.VISIBLE);
            notificationBarAnimator.show();
        }
    }

    /**
     * Restarts the three-second auto-hide. Removing before posting means repeated shows leave a
     * single pending hide.
     */
    private synchronized void scheduleNotificationBarDismissal() {
        if (attached && null != notificationBar) {
            notificationBar.removeCallbacks(hideNotificationBarRunnable);
            notificationBar.postDelayed(hideNotificationBarRunnable, 3000L);
        }
    }

    /**
     * While detached, this records the request in the static flag for attachToActivity to retry.
     * Otherwise it clears the flag and asks the helper whether the account is linked: if it is,
     * the Facebook delegate imports; if not, the delegate re-enables its buttons.
     */
    private void getFacebookPhotos() {
        synchronized (this) {
            if (!attached) {
                GLogger.w(TAG, "Not attached, will attempt again after attachActivity is called.");
                pendingFacebookImport = true;
            } else {
                pendingFacebookImport = false;
                facebookHelper.isLinkedToFacebook(activity, new FacebookHelper.LinkDetectCallback() {
                    @Override
                    public void onResult(boolean linked) {
                        if (linked) {
                            ftueFacebookDelegate.importFromFacebook();
                        } else {
                            ftueFacebookDelegate.enableButtons();
                        }
                    }
                });
            }
        }
    }

    /**
     * Not synchronized as a whole. The Facebook cases lock inside getFacebookPhotos, and the
     * registration case only sets the flag under the lock. Any other request code is ignored.
     */
    public void handleActivityResult(int requestCode) {
        switch (requestCode) {
            // Facebook login / link results
            case 33:
            case 34:
                getFacebookPhotos();
                break;
            // Account registration result
            case 974:
                synchronized (this) {
                    this.returnedFromRegistration = true;
                }
                break;
        }
    }

    /**
     * Closes the tracked page if it differs from the requested one, records the new mode and
     * rebinds the delegates' profiler, then shows the requested page. Every page other than
     * GALLERY locks the activity to sensor portrait and becomes the tracked screen; GALLERY
     * returns early. Reopening the same screen skips the close, which lets attachToActivity
     * redisplay a page on a new activity.
     */
    public synchronized void openPage(GalleryActivity.Screen screen, Mode mode) {
        if (attached) {
            if (this.screen != screen) {
                closePage(this.screen, false);
            }
            this.mode = mode;
            setDelegateProfiler();
            switch (screen) {
                case DESKTOP:
                    ftueDesktopDelegate.sendDisplayMetricAndStartTime(screen);
                    showPage(ftueDesktopLayout, R.drawable.pcmac_background);
                    // Contact info may arrive after detachFromActivity has nulled the delegate, so
                    // the callback checks the delegate under the lock before using it.
                    getContactInfo(new GetContactInfoCallback() {
                        @Override
                        public void getContactInfoCallback(ContactInfo contactInfo) {
                            synchronized (AddPhotosManager.this) {
                                if (null != ftueDesktopDelegate) {
                                    ftueDesktopDelegate.setContactInfo(contactInfo);
                                }
                            }
                        }
                    });
                    break;
                case FACEBOOK:
                    ftueFacebookDelegate.sendDisplayMetricAndStartTime(screen);
                    showPage(ftueFacebooklayout, R.drawable.facebook_background);
                    break;
                case MOBILE:
                    ftueMobileDelegate.sendDisplayMetricAndStartTime(screen);
                    showPage(ftueMobileLayout, R.drawable.mobile_background);
                    // With contact info present, the page asks for a phone number and pre-fills it
                    // when SMS is allowed, and switches to email mode when it is not. A known
                    // email also builds the delegate's email confirmation text. A null result
                    // leaves the page unchanged.
                    getContactInfo(new GetContactInfoCallback() {
                        @Override
                        public void getContactInfoCallback(ContactInfo contactInfo) {
                            synchronized (AddPhotosManager.this) {
                                if (null != ftueMobileDelegate) {
                                    FTUEMobileDelegate delegate = ftueMobileDelegate;
                                    if (contactInfo != null) {
                                        if (contactInfo.smsAllowed) {
                                            delegate.setToEmailMode(false);
                                            // Pre-fill the phone number only if the user hasn't typed one
                                            if (delegate.mobileTextView != null
                                                    && StringUtils.isEmpty(delegate.mobileTextView.getText())) {
                                                delegate.profiler.trackEvent(FTUEMobileDelegate.MetricsEvent.MobileNumberAutoFilled);
                                                delegate.mobileTextView.setText(contactInfo.textPhoneNumber);
                                            }
                                        } else {
                                            delegate.setToEmailMode(true);
                                        }
                                        if (contactInfo.email != null) {
                                            delegate.emailSuccessNotification = delegate.activity.getString(
                                                    R.string.adrive_gallery_common_ftue_desktop_email_confirmation,
                                                    contactInfo.email);
                                        }
                                    }
                                }
                            }
                        }
                    });
                    break;
                case WELCOME:
                    // Guarded by visibility, so reopening an already visible welcome page does not
                    // log the display metric and the open event twice. The endpoint load here is
                    // only for its side effects on the overlay and the welcome delegate.
                    if (ftueWelcomeLayout.getVisibility() == View.GONE) {
                        chromeBreadcrumbBar.setVisibility(View.GONE);
                        ftueWelcomeDelegate.sendDisplayMetricAndStartTime(screen);
                        this.activity.getApplicationBean(Keys.AMAZON_INSIGHTS_HELPER).recordEvent(AddPhotosManager.MetricsEvent.OpenFTUE);
                        showPage(ftueWelcomeLayout, R.drawable.welcome_background);
                        loadEndpoint(new Runnable() {
                            public void run() {
                            }
                        });
                    }
                    break;
                case GALLERY:
                    // The gallery screen shows no page. The breadcrumb bar is hidden only when the
                    // host is a ViewActivity.
                    this.screen = screen;

                    if (activity instanceof ViewActivity) {
                        chromeBreadcrumbBar.setVisibility(View.GONE);
                    } else {
                        chromeBreadcrumbBar.setVisibility(View.VISIBLE);
                    }
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                default:
                    throw new IllegalStateException("FTUE Screen isn't active!");
            }

            // The welcome branch hides the bar only when it first shows the page; every other page
            // hides it here.
            if (screen != GalleryActivity.Screen.WELCOME) {
                chromeBreadcrumbBar.setVisibility(View.GONE);
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            this.screen = screen;
        }
    }

    /**
     * SINGLE mode logs through the add-photos metrics and FLOW through the FTUE metrics. All four
     * delegates are dereferenced, so this is only valid after attachToActivity has built them.
     */
    private void setDelegateProfiler() {
        if (mode == Mode.SINGLE){
            this.ftueWelcomeDelegate.profiler = this.addPhotosProfiler;
            this.ftueDesktopDelegate.profiler = this.addPhotosProfiler;
            this.ftueMobileDelegate.profiler = this.addPhotosProfiler;
            this.ftueFacebookDelegate.profiler = this.addPhotosProfiler;
        }else{
            this.ftueWelcomeDelegate.profiler = this.ftueProfiler;
            this.ftueDesktopDelegate.profiler = this.ftueProfiler;
            this.ftueMobileDelegate.profiler = this.ftueProfiler;
            this.ftueFacebookDelegate.profiler = this.ftueProfiler;
        }
    }

    /**
     * Shows the page with its background image, tells the listener an overlay is up, and hides the
     * no-content overlay beneath it. hidePage undoes each of these steps.
     */
    private void showPage(View page, int sicsNameResId) {
        page.setVisibility(View.VISIBLE);
        sicsBackgroundHelper.setBackground(page, sicsNameResId);

        if (this.showOverlayListener != null) {
           this.showOverlayListener.onOverlayShow();
        }

        if (noContentOverlay != null) {
            noContentOverlay.hide();
        }
    }

    /**
     * Clears the shared background image and the page's own drawable before hiding the page, then
     * restores the no-content overlay.
     */
    private void hidePage(View page) {
        sicsBackgroundHelper.clearImage();
        page.setBackgroundDrawable(null);
         page.setVisibility(View.GONE);

        if(this.showOverlayListener != null){
           this.showOverlayListener.onOverlayHide();
        }

        if(noContentOverlay != null){
           noContentOverlay.restore();
        }
    }

    /**
     * Hides the page for the given screen and always restores the breadcrumb bar. The tracked
     * screen resets to GALLERY only when it is the one being closed. Orientation is unlocked in
     * SINGLE mode or when requested; openPage passes false, and the next page then locks portrait
     * again.
     */
    protected synchronized void closePage(GalleryActivity.Screen screen, boolean returnOrientationToAuto) {
        if (attached) {
            switch (screen) {
                case DESKTOP:
                    hidePage(ftueDesktopLayout);
                    break;
                case MOBILE:
                    hidePage(ftueMobileLayout);
                    break;
                case WELCOME:
                    hidePage(ftueWelcomeLayout);
                    break;
                case FACEBOOK:
                    hidePage(ftueFacebooklayout);
                    break;
                case GALLERY:
                    break;
                default:
                    throw new IllegalStateException("FTUE Screen isn't active!");
            }
            chromeBreadcrumbBar.setVisibility(View.VISIBLE);
            if (this.screen == screen ) {
                this.screen = GalleryActivity.Screen.GALLERY;
            }
            if (mode == Mode.SINGLE || returnOrientationToAuto) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Uses the cached endpoint if there is one, otherwise loads the endpoint async,
     * and runs the runnable once done. The runnable may be run immediately, e.g. when
     * not attached, no account is registered or the endpoint is already loading.
     *
     * @param runnable runnable to be run afterwards
     */
    private synchronized void loadEndpoint(final Runnable runnable) {
        // The cache is read on every call, even while detached, so each branch below sees the
        // latest cached value.
        endpoint = this.restClient.getEndpointManager().getCachedEndpoint();
        // Without an attached activity or an account, no fetch is started and the callback runs at
        // once with whatever endpoint holds.
        if (!attached || !isAccountRegistered() ){
            runnable.run();
        } else if (endpoint != null){
            if (noContentOverlay != null) {
                //load from endpoint
                noContentOverlay.setMarketplace(endpoint.getMarketplace());
            }
            if (ftueWelcomeDelegate != null) {
                ftueWelcomeDelegate.init(endpoint);
            }
            runnable.run();
        } else if (loadingEndpointRunner != null) {
            runnable.run();
        } else {
            // start loading the endpoint from the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // State is checked again on the UI thread because a detach or another fetch
                    // may have happened between posting and running.
                    synchronized (AddPhotosManager.this) {
                        if (!attached) {
                            runnable.run();
                        } else if (loadingEndpointRunner != null) {
                          runnable.run();
                        } else if (endpoint == null && networkConnectivity.getConnectionStatus() != NetworkConnectivity.ConnectionStatus.NONE) {
                            loadingEndpointRunner = new LoadingEndpointAsyncRunnerSpinner();
                            loadingEndpointRunner.setPostExecutatable(runnable);
                            loadingEndpointRunner.execute();
                        } else {
                            runnable.run();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the endpoint in the background. This base class runs nothing after execution; only
     * the spinner subclass, which is the one loadEndpoint creates, runs the stored callback.
     */
    private class LoadingEndpointAsyncRunner extends AsyncTask<Void, Void, Void> {
        protected Runnable runnable;

        @Override
        protected Void doInBackground(Void... params) {
            return fetchEndpoint();
        }

        public final void setPostExecutatable(Runnable runnable) {
            this.runnable = runnable;
        }

        /**
         * The network call runs outside the lock; only the updates to the overlay and the welcome
         * delegate take it. Both updates are skipped when no endpoint was obtained or the delegate
         * is gone.
         */
        private Void fetchEndpoint() {
            try {
                endpoint = restClient.getEndpointManager().getEndpoint();
            } catch (TerminalException e) {
                GLogger.e(TAG, "Failed to get endpoint");
            }
            synchronized(AddPhotosManager.this) {
                if (noContentOverlay != null && endpoint != null) {
                    noContentOverlay.setMarketplace(endpoint.getMarketplace());
                }
                if (ftueWelcomeDelegate != null && endpoint != null) {
                    ftueWelcomeDelegate.init(endpoint);
                }
            }
            return null;
        }
    }

    /**
     * Shows the shared spinner while fetching and hides it on completion or cancellation. Every
     * exit clears loadingEndpointRunner so that a later loadEndpoint can start a new fetch.
     */
    private final class LoadingEndpointAsyncRunnerSpinner extends LoadingEndpointAsyncRunner {

        private LoadingEndpointAsyncRunnerSpinner() {
        }

        protected void onPreExecute() {
            synchronized (AddPhotosManager.this) {
                if (null != spinnerDialog) {
                    spinnerDialog.show();
                }
            }
        }

        protected void onCancelled() {
            synchronized (AddPhotosManager.this) {
                if (null != spinnerDialog && spinnerDialog.isShowing()) {
                    spinnerDialog.dismiss();
                }
                loadingEndpointRunner = null;
            }
        }

        /**
         * Both onCancelled overloads are handled the same way. Neither runs the callback.
         */
        protected void onCancelled(Void result) {
            synchronized (AddPhotosManager.this) {
                if (null != spinnerDialog && spinnerDialog.isShowing()) {
                    spinnerDialog.dismiss();
                }
                loadingEndpointRunner = null;
            }
        }

        /**
         * Errors while dismissing the spinner are swallowed, so the runner is still cleared and
         * the callback still runs.
         */
        protected void onPostExecute(Void result) {
            try {
                synchronized (AddPhotosManager.this) {
                    if (null != spinnerDialog && spinnerDialog.isShowing()) {
                        spinnerDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                // ignore failures while dismissing the spinner
            }

            synchronized (AddPhotosManager.this) {
                loadingEndpointRunner = null;
            }

            // Runs outside the lock. Callbacks such as the one from proceedToNext take the lock
            // themselves through openPage.
            runnable.run();
        }
    }

    private interface GetContactInfoCallback {
        void getContactInfoCallback(ContactInfo contactInfo);
    }

    /**
     * Uses the cached contact info when there is any. Otherwise it fetches in the background and
     * calls back on the UI thread with whatever contactInfo holds at that point, so callers must
     * handle null.
     */
    private void getContactInfo(final GetContactInfoCallback callback) {
        if (this.contactInfo == null) {
            GetContactInfoRunner contactInfoRunner = new GetContactInfoRunner();
            contactInfoRunner.setPostExecutable(new Runnable() {
                @Override
                public void run() {
                    callback.getContactInfoCallback(contactInfo);
                }
            });
            contactInfoRunner.execute();
            this.contactInfo = null;
        } else {
            callback.getContactInfoCallback(this.contactInfo);
        }
    }

    private final class GetContactInfoRunner extends AsyncTask<Void, Void, Void> {
        private Runnable runnable;

        @Override
        protected Void doInBackground(Void ... params) {
            return fetchContactInfo();
        }

        @Override
        protected void onPostExecute(Void voids) {
            runnable.run();
        }

        public GetContactInfoRunner() {
        }

        public final void setPostExecutable(Runnable runnable) {
            this.runnable = runnable;
        }

        /**
         * Only a non-null result replaces the cache. Each of the three caught exceptions is logged
         * and leaves contactInfo unchanged.
         */
        private Void fetchContactInfo() {
            try {
                ContactInfo info = restClient.getContactInfo().get();
                if (info != null) {
                    contactInfo = info;
                }
            } catch (InvalidParameterException e) {
                GLogger.e(TAG, "InvalidParameter Exception", e);
            } catch (TransientException e) {
                GLogger.e(TAG, "TransientException", e);
            } catch (TerminalException e) {
                GLogger.e(TAG, "TerminalException", e);
            }
            return null;
        }
    }

    /**
     * Contract for the page delegates: onSuccess may carry a message for the notification bar or
     * null for none. The mobile, desktop and Facebook pages show an onFailure message as an error.
     */
    public interface AddPhotosDelegate {
        void onSuccess(String message);
        void onFailure(String message);
    }

    /**
     * Event names for the analytics helper. OpenFTUE is recorded when the welcome page is first
     * shown.
     */
    public static enum MetricsEvent {
            OpenFTUE,
            CompleteFTUE,
            CloseFTUE,
            LearnMoreOpened
    }
}
