/*
 * An action bar variant whose title, transparency and item padding depend on one feature check.
 * When that check is on, the constructor leaves the title empty, isTransparent always reports
 * true, and every view-state change strips the top padding from the action item views. On each
 * view-state change the title is reapplied, the listener is told that focus was gained, the
 * subtitle and background are refreshed, and the navigation button is chosen from the kind of view
 * shown.
 */
package com.amazon.gallery.thor.app.activity;

import amazon.widget.HeaderActionBar;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.thor.app.FeatureChecker;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.photos.R;

public final class FreetimeActionBar extends ThorActionBar {

    /**
     * Fixed once in the constructor: empty when the bar is always transparent, otherwise the
     * app-name string.
     */
    protected String headerName;
    private FeatureChecker featureChecker;

    public FreetimeActionBar(BeanAwareActivity activity) {
        super(activity);
        featureChecker = activity.getApplicationBean(AppKeys.FEATURE_CHECKER);
        if (featureChecker.alwaysTransparentHAB()) {
            headerName = "";
        } else {
            headerName = activity.getResources().getString(R.string.adrive_gallery_common_app_name);
        }
    }

    @Override
    protected boolean isTransparent() {
        if (featureChecker.alwaysTransparentHAB()) {
            return true;
        }
        return super.isTransparent();
    }

    @Override
    public void viewStateChanged(ViewDescriptor viewDescriptor) {
        updateTitle(headerName);
        viewStateListener.onFocusedGained(viewDescriptor);

        // A descriptor that carries a media item means a single photo is shown, not a collection.
        boolean isSinglePhotoItemView = viewDescriptor.mediaItem != null;

        updateRefineSubtitleState(viewDescriptor);
        resetBackground();

        // An up button is shown for a single item or a tag collection; every other collection type
        // gets no navigation button.
        if (isSinglePhotoItemView) {
            headerActionBar.setNavigationSetting(HeaderActionBar.NavigationSetting.UP);
        } else if (viewDescriptor.collectionType == ViewDescriptor.CollectionType.TAG) {
            headerActionBar.setNavigationSetting(HeaderActionBar.NavigationSetting.UP);
        } else {
            headerActionBar.setNavigationSetting(HeaderActionBar.NavigationSetting.NONE);
        }

        if (featureChecker.alwaysTransparentHAB()) {
            // remove the top padding of the action item views
            Menu menu = headerActionBar.getActionsMenu();
            // Each action item's view is looked up by its menu item id, so the bar's item views
            // must carry those ids; left, right and bottom padding are kept.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                View itemView = headerActionBar.findViewById(item.getItemId());
                itemView.setPadding(itemView.getPaddingLeft(), 0, itemView.getPaddingRight(), itemView.getPaddingBottom());
            }
            // Forces a redraw so the changed padding shows at once.
            headerActionBar.invalidate();
        }
    }
}
