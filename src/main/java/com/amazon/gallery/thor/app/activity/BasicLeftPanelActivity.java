/*
 * Base screen made of a header bar, a list that a subclass fills, and a left navigation pane.
 * onCreate inflates the folder settings layout, fetches the tag and media item DAOs from the
 * application, and has the subclass fill its list through initListView. It then wires the header
 * so that its navigation click finishes the activity, and builds a ThorNavigationPane. Menu clicks
 * in the pane are routed by page type to the launcher, the collection list, help, settings,
 * add-photo or debug screens. The launcher and collection routes go through startPhotosIntent, so
 * a navigation metric is recorded before the activity starts.
 */
package com.amazon.gallery.thor.app.activity;

import amazon.app.Activity;
import amazon.widget.HeaderActionBar;
import amazon.widget.NavigationPane;
import amazon.widget.NavigationPaneMenuItem;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.kindle.CameraUtils;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.Page;
import com.amazon.gallery.framework.kindle.ui.AboutMenu;
import com.amazon.gallery.framework.kindle.widget.DebugPopup;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.ui.navigation.CameralessNavigationPaneValidator;
import com.amazon.gallery.thor.app.ui.navigation.ThorNavigationPane;
import com.amazon.gallery.thor.ftue.ThorFTUEActivity;
import com.amazon.photos.R;

/**
 * A basic container for a header, navigationpane.  requires overrides to populate a ListView inflated by onCreate.
 */

public abstract class BasicLeftPanelActivity extends Activity {
    /**
     * Both DAOs are set in onCreate before initListView runs, so subclasses can use them from that
     * point on.
     */
    protected TagDao tagDao;
    protected MediaItemDao mediadao;

    /**
     *
     * @return the id of the String resource used as a header in a folder settings screen.
     */
    protected abstract int getHeaderTitleResource();

    /**
     *
     * @return the optional id of the String resource used to display what is happening in a folder settings screen. Not required.
     */
    protected int getHeaderDetailResource() {
        // Returning 0 means no detail text: onCreate sets the detail TextView only when this value
        // is non-zero, and leaves the layout's text otherwise.
        return 0;
    }

    /**
     *
     * @param tagDao populate your list with this
     * @param mediaItemDao populate your list with this
     * @return BaseAdapter used to populate the list
     */
    protected abstract BaseAdapter initListView(TagDao tagDao, MediaItemDao mediaItemDao);

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.folder_settings_layout);
        tagDao = ThorGalleryApplication.getBean(Keys.TAG_DAO);
        mediadao = ThorGalleryApplication.getBean(Keys.MEDIA_ITEM_DAO);

        // Runs after the layout and both DAOs are in place, so the subclass can find its list view
        // and query the data.
        initListView(tagDao, mediadao);

        HeaderActionBar actionbar = (HeaderActionBar) (Object) findViewById(R.id.header_action_bar);
        HeaderActionBar.OnHeaderActionBarClickListener actionBarClickListener = new HeaderActionBar.OnHeaderActionBarClickListener() {

            // A click on the navigation button closes this screen; clicks on action menu items do
            // nothing.
            @Override
            public void onNavigationClick(final HeaderActionBar.NavigationSetting navigationSetting) {
                BasicLeftPanelActivity.this.finish();
            }

            @Override
            public void onActionClick(final MenuItem menuItem) {
            }

        };
        actionbar.setOnHeaderActionBarClickListener(actionBarClickListener);
        actionbar.setTitle(getResources().getString(getHeaderTitleResource()));
        // The resource id is read again for setText, so an override should return the same id on
        // each call.
        if (getHeaderDetailResource() != 0) {
            TextView textView = (TextView) findViewById(R.id.header_detail_text);
            textView.setText(getHeaderDetailResource());
        }

        // The pane is offset by the status bar height, and the float dimension is truncated to int
        // pixels.
        final ThorNavigationPane navPane = new ThorNavigationPane(BasicLeftPanelActivity.this,
                tagDao, mediadao,
                (int)getResources().getDimension(R.dimen.status_bar_height),
                new NavigationPane.NavigationPaneConfiguration());

        // The cameraless validator is enabled only when CameraUtils reports that no camera is
        // available.
        boolean isCameraWithoutPhotos = !CameraUtils.isCameraAvailable(this);
        navPane.enableNavigationPaneValidator(CameralessNavigationPaneValidator.class,
                isCameraWithoutPhotos);

        navPane.setOnNavigationMenuItemClickListener(new NavigationPane.OnNavigationMenuItemClickListener() {
            @Override
            public boolean onNavigationMenuItemClick(final NavigationPaneMenuItem menuItem, final View view) {
                // When an item's data is not a Page, the click only raises a debug assertion,
                // leaves the pane open, and is still reported as handled by the return of true.
                if (!(menuItem.getData() instanceof Page)) {
                    DebugAssert.assertMsg(menuItem.getTitle() + " doesn't have any handler");
                } else {
                    Page page = (Page) menuItem.getData();
                    // One launcher intent is shared by the camera roll, sources and video cases,
                    // each of which adds its own extra; ALL builds a fresh intent with no extras
                    // instead.
                    Intent activityIntent = new Intent(BasicLeftPanelActivity.this,
                            ThorLauncherActivity.class);
                    switch (page.getType()) {
                    case ADD_PHOTO:
                        AboutMenu.launchAddPhotos(BasicLeftPanelActivity.this,
                                ThorFTUEActivity.class);
                        break;
                    case ALL:
                        startPhotosIntent(new Intent(BasicLeftPanelActivity.this,
                                ThorLauncherActivity.class));
                        break;
                    case CAMERA_ROLL:
                        activityIntent.putExtra("mediaProperty",
                                CommonMediaProperty.CAMERA.toString());
                        startPhotosIntent(activityIntent);
                        break;
                    case SOURCES:
                        Page.Source sourcePage = (Page.Source) page;
                        activityIntent.putExtra("mediaTag", sourcePage.getTag());
                        startPhotosIntent(activityIntent);
                        break;
                    case COLLECTION:
                        Page.Collection collection = (Page.Collection) page;
                        Intent collectionsIntent = new Intent(BasicLeftPanelActivity.this, ThorCollectionListActivity.class);
                        // With CLEAR_TOP, an existing collection list lower in the task is brought
                        // forward and the activities above it are finished, rather than a new copy
                        // being stacked on top.
                        collectionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        collectionsIntent.putExtra("tagType", collection.getTagType().toString());
                        startPhotosIntent(collectionsIntent);
                        break;
                    case VIDEO:
                        activityIntent.putExtra("mediaType", MediaType.VIDEO.name());
                        startPhotosIntent(activityIntent);
                        break;
                    case HELP:
                        AboutMenu.launchHelpPage(BasicLeftPanelActivity.this);
                        break;
                    case SETTINGS:
                        AboutMenu.launchSettingsPage(BasicLeftPanelActivity.this,
                                ThorSettingsActivity.class);
                        break;
                    case DEBUG:
                        DebugPopup debugPopup = new DebugPopup(BasicLeftPanelActivity.this);
                        debugPopup.show();
                        break;
                    // Unknown page types assert and return early, which skips navPane.close and
                    // leaves the pane open.
                    default:
                        DebugAssert.assertMsg(page.getType() + " page can't be opened");
                        return true;
                    }

                    // Every handled page type reaches this line, including help, settings,
                    // add-photo and debug, so the pane closes after each of them.
                    navPane.close();
                }
                return true;

            }
        });
    }

    /**
     * Records a navigate-to-collection metric for every launch made through this method, including
     * the plain launcher pages, before the activity starts.
     */
    protected final void startPhotosIntent(final Intent intent) {
        ThorGalleryApplication.getBean(Keys.NAVIGATION_METRICS).onNavigateToCollection();
        startActivity(intent);
    }
}
