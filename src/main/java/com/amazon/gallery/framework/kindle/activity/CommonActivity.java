/*
 * Shared base for the app's screens. onCreate fetches the parental control, demo manager and sync
 * service from the application beans and starts a background image cache, which onDestroy shuts
 * down. Each resume checks the parental gate first; only an unblocked screen then syncs the media
 * store and attaches the add-photos manager, which onPause detaches. Subclasses hook in through
 * overridable methods for the first-run activity, the settings screen and the soft keys.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.widget.sics.GallerySicsConfig;
import com.amazon.gallery.framework.gallery.widget.sics.SicsManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.LaunchCamera;
import com.amazon.gallery.framework.kindle.ParentalControl;
import com.amazon.gallery.framework.kindle.ftue.AddPhotosManager;
import com.amazon.gallery.framework.kindle.ui.LeftNavController;
import com.amazon.gallery.framework.kindle.ui.NoContentOverlay;
import com.amazon.gallery.framework.kindle.ui.softkeybar.SoftKey;
import com.amazon.gallery.framework.kindle.ui.softkeybar.SoftKeyBarController;
import com.amazon.photos.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the app's screens. It keeps the parental-control gate (a blocked screen prompts for the
 * PIN, finishes, and never syncs the media store), syncs the media store on resume, attaches the
 * add-photos manager and its no-content overlay while resumed, and starts the first-run activity
 * once.
 */
public abstract class CommonActivity extends BeanAwareActivity implements LeftNavController {

    /**
     * Fixed at construction; how the camera opens is left to the given strategy.
     */
    protected final LaunchCamera launchCamera;
    protected SennaViewService sennaService;
    protected PhotosDemoManager photosDemoManager;
    protected NoContentOverlay noContentOverlay;
    protected SicsManager sicsManager;
    protected AddPhotosManager addPhotosManager;
    /**
     * Set to skip the media store sync of the next resume.
     */
    protected boolean skipMediaStoreSync = false;
    /**
     * Read on every resume through parentalblocked, so onCreate must have set it first.
     */
    private ParentalControl parentalControl;

    public CommonActivity(final BeanFactory beanFactory, final LaunchCamera launchCamera) {
        super(beanFactory);
        this.launchCamera = launchCamera;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentalControl = getApplicationBean(Keys.PARENTAL_CONTROL);
        photosDemoManager = getApplicationBean(Keys.DEMO_MANAGER);
        sennaService = new SennaViewService(getApplicationBean(Keys.SYNC_MANAGER));
        sicsManager = new SicsManager(getApplicationContext());
        // This background cache lives for the whole screen and is released in onDestroy.
        sicsManager.initCache(GallerySicsConfig.BG_CONFIG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (parentalblocked()) {
            // A screen that is already finishing is not prompted again. Either way the return
            // skips the sync and the add-photos set-up, so addPhotosManager may stay null.
            if (!isFinishing()) {
                parentalControl.promptAndFinish(this);
            }
            return;
        }
        onSyncMediaStore();
        setupAddPhotosManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when every resume so far was blocked.
        if (addPhotosManager != null) {
            addPhotosManager.detachFromActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sicsManager.shutdown();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (addPhotosManager != null) {
            // Only the request code is passed on; the result code and data are not.
            addPhotosManager.handleActivityResult(requestCode);
        }
    }

    /**
     * True while parental controls keep this screen from showing the library.
     */
    protected final boolean parentalblocked() {
        return parentalControl.isBlocked(this);
    }

    protected void onSyncMediaStore() {
        getApplicationBean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStoreAsync();
    }

    /**
     * Attaches the app's add-photos manager to this screen and takes its no-content overlay.
     */
    protected void setupAddPhotosManager() {
        addPhotosManager = getApplicationBean(Keys.ADD_PHOTOS_MANAGER);
        addPhotosManager.attachToActivity(this, this, null, sicsManager);
        noContentOverlay = addPhotosManager.getNoContentOverlay();
        setupNoContentOverlay();
    }

    protected void setupNoContentOverlay() {
        // new Handler() binds to the calling thread's looper, here the UI thread of onResume, so
        // the overlay's posted work runs there.
        noContentOverlay.attach(this, new Handler(), this, null, getSettingsIntent());
    }

    /**
     * Starts the first-run activity when this launch is one of the white-listed actions and the
     * first-run flow was never started.
     */
    protected final void showFTUEIfNeeded() {
        final Class<?> ftueActivity = getFtueActivity();
        // All four conditions must hold: the subclass supplies a first-run class, the screen is
        // not finishing, the action is white-listed, and the started flag in the shared
        // preferences is not set. The default getFtueActivity returns null, so the base class
        // alone never starts one. A camera review launch, for example, is not on the list and
        // never opens the first-run screen.
        if (ftueActivity != null && !isFinishing()
                && getFTUEActionWhiteList().contains(getIntent().getAction())
                && !getSharedPreferences("galleryKindleSharedPrefs", 0).getBoolean("started_ftue_flag", false)) {
            startActivity(new Intent(this, ftueActivity));
        }
    }

    protected Set<String> getFTUEActionWhiteList() {
        // A fresh set is built on each call, so a subclass may return its own set or add to this
        // one.
        final Set<String> whiteList = new HashSet<String>();
        whiteList.add(Intent.ACTION_MAIN);
        whiteList.add("com.amazon.photos.LAUNCH_PHOTOS");
        whiteList.add("com.amazon.gallery.thor.LAUNCH_VIDEOS");
        return whiteList;
    }

    protected Class getFtueActivity() {
        return null;
    }

    protected Class getSettingsIntent() {
        return null;
    }

    protected final boolean isLaunchedByCamera() {
        // Compared from the constant, so a launch with no action simply gives false.
        return "com.android.camera.action.REVIEW".equals(getIntent().getAction());
    }

    public void setWhisperPlayModeEnabled(final boolean whisperPlayModeEnabled) {
    }

    /**
     * Puts the gallery's keys on the soft key bar, shown on a single photo, where they share and
     * delete it: the launcher's collections select with a long tap and the context bar.
     */
    protected void addSoftKeys(final SoftKeyBarController softKeyController) {
        for (final int key : new int[] {1, 6}) {
            // Each of the two keys is shown only when the view's descriptor holds a media item.
            softKeyController.addSoftKey(new SoftKey(key) {
                @Override
                public boolean shouldDisplayForView(final ViewManager viewManager) {
                    return viewManager.getViewDescriptor().mediaItem != null;
                }
            });
        }
    }

    /**
     * Colours the screen's chrome bar, if it has one.
     */
    protected static void setChromeBarBackground(final Activity activity, final int color) {
        final View chrome = activity.findViewById(R.id.chrome_breadcrumb_bar);
        // Screens without the bar get null from findViewById and are left unchanged.
        if (chrome != null) {
            chrome.setBackgroundColor(color);
        }
    }
}
