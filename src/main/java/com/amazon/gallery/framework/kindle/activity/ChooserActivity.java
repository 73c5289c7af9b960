/*
 * Activity that picks a picture and hands it back to its caller instead of staying open. It passes
 * nulls to the launcher constructor, replaces several setup hooks with empty bodies, and shows a
 * single soft key on every view. A selection ends in finishActivityAndAttachResult, which returns
 * the picture's Uri and MIME type with RESULT_OK and closes the activity.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.ui.softkeybar.SoftKey;
import com.amazon.gallery.framework.kindle.ui.softkeybar.SoftKeyBarController;

public class ChooserActivity extends LauncherActivity implements Chooser {

    public static final String TAG = ChooserActivity.class.getName();

    protected ChooserActivity() {
        super(null, null);
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
    }

    /**
     * The empty overrides mean none of these content-setup steps run for this activity.
     */
    @Override
    protected final void postViewContentSetup(final ViewGroup contentView) {
    }

    @Override
    protected final void postSetContentView(final ViewGroup layoutRoot){
    }

    @Override
    protected final void setupAddPhotosManager() {
        super.setupAddPhotosManager();
    }

    /**
     * The caller receives the picked Uri and its MIME type as the data and type of the result
     * Intent.
     */
    @Override
    public final void finishActivityAndAttachResult(final Uri pictureUri, final String mimeType) {
        final Intent intent = new Intent();
        intent.setDataAndType(pictureUri, mimeType);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected final void addSoftKeys(final SoftKeyBarController softKeyController) {
        // shouldDisplayForView returns true, so this key stays visible whatever view manager is
        // active.
        final SoftKey closeSoftKey = new SoftKey(5) {
            @Override
            public final boolean shouldDisplayForView(final ViewManager viewManager) {
                return true;
            }
        };
        softKeyController.addSoftKey(closeSoftKey);
    }
}
