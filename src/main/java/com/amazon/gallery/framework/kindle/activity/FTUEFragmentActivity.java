/*
 * A screen that exists to show the add-photos pages. It attaches the add-photos manager with its
 * own page listener and skips the no-content overlay set-up. Back presses go to the manager, and
 * the screen finishes once the last page hides. On resume it opens the mobile page in single mode,
 * unless a page is already showing or the first-run flow check returns true.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.os.Bundle;
import android.os.Handler;

import com.amazon.gallery.framework.kindle.LaunchCamera;
import com.amazon.gallery.framework.kindle.EmptyBeanFactory;
import com.amazon.gallery.framework.kindle.ftue.AddPhotosManager;
import com.amazon.gallery.framework.kindle.ftue.ShowOverlayListener;
import com.amazon.gallery.framework.kindle.Keys;

/**
 * The screen of the add-photos pages: it runs the first-run flow from the welcome page when it
 * never ran, and otherwise opens the page on adding photos; it closes with the last page.
 */
public abstract class FTUEFragmentActivity extends CommonActivity {
    private final Handler handler = new Handler();

    private final ShowOverlayListener pagesListener = new ShowOverlayListener() {
        @Override
        public void onOverlayShow() {
        }

        @Override
        public void onOverlayHide() {
            // A page that closes may give way to the next one, so only a screen with no page
            // left closes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (addPhotosManager != null && !addPhotosManager.isWelcomeScreenShown()
                            && !addPhotosManager.isFTUEScreenShowing()) {
                        finish();
                    }
                }
            });
        }
    };

    public FTUEFragmentActivity(LaunchCamera launchCamera) {
        super(new EmptyBeanFactory(), launchCamera);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResource());
    }

    protected abstract int getContentViewResource();

    @Override
    protected void onResume() {
        super.onResume();
        // launchFTUEFlowIfNeeded is called last, so it runs only when no page is showing; the
        // default page opens only when it returns false.
        if (addPhotosManager != null && !addPhotosManager.isWelcomeScreenShown() && !addPhotosManager.isFTUEScreenShowing()
                && !addPhotosManager.launchFTUEFlowIfNeeded(false)) {
            addPhotosManager.openPage(GalleryActivity.Screen.MOBILE, AddPhotosManager.Mode.SINGLE);
        }
    }

    @Override
    protected final void setupAddPhotosManager() {
        // Overrides the base without calling setupNoContentOverlay, so the overlay is taken but
        // never attached here.
        addPhotosManager = getApplicationBean(Keys.ADD_PHOTOS_MANAGER);
        addPhotosManager.attachToActivity(this, this, pagesListener, sicsManager);
        noContentOverlay = addPhotosManager.getNoContentOverlay();
    }

    @Override
    public void onBackPressed() {
        if (addPhotosManager != null) {
            // Back closes the active page; the screen itself closes through the hide listener once
            // no page is left.
            addPhotosManager.closeActivePageFromBackButton();
        } else {
            super.onBackPressed();
        }
    }
}
