/*
 * A settings screen that lists Freetime profiles, each row with a checkbox, and builds the image
 * loading used for the rows' thumbnails. initListView creates an image cache manager on first use
 * and initialises its cache from the default config. It then gathers the profile ids and the disk,
 * network and cover stores from application beans. From these it builds a thumbnail pipeline sized
 * to the list's image width, binds a profile adapter to the folder list, and makes a tap on a row
 * act like a tap on that row's checkbox.
 */
package com.amazon.gallery.thor.app.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.widget.pipeline.TagImageProcessPipelineFactory;
import com.amazon.gallery.framework.gallery.widget.sics.GallerySicsConfig;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageLoader;
import com.amazon.gallery.framework.gallery.widget.sics.SicsManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.CollectionListActivity;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.ui.FreetimeProfileListAdapter;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.photos.R;

import java.util.List;

public class FreetimeAutosaveSettings extends BasicLeftPanelActivity {

    /**
     * Created on the first initListView call and reused on later ones, so repeated calls share one
     * manager.
     */
    private SicsManager sicsManager;

    @Override
    protected int getHeaderTitleResource() {
        return R.string.adrive_gallery_common_settings_freetime_settings_title;
    }

    @Override
    protected int getHeaderDetailResource() {
        return R.string.adrive_gallery_common_freetime_header_details;
    }

    @Override
    public BaseAdapter initListView(final TagDao tagDao, final MediaItemDao mediaItemDao) {

        if (sicsManager == null) {
            sicsManager = new SicsManager(getApplicationContext());
        }

        final GallerySicsConfig config = GallerySicsConfig.DEFAULT_CONFIG;
        // The cache is initialised on every call, even when the manager is reused, and must be
        // ready before getSicsCache below looks it up by the same config's name.
        sicsManager.initCache(config);

        List<Integer> profiles = ThorGalleryApplication.getBean(AppKeys.THOR_FREE_TIME).getFreetimeProfiles();
        final DiskStore diskStore = ThorGalleryApplication.getBean(Keys.DISK_STORE);
        final NetworkStore networkStore = ThorGalleryApplication.getBean(Keys.NETWORK_STORE);
        final CoverIdWarehouse coverWarehouse = ThorGalleryApplication.getBean(Keys.COVER_ID_WAREHOUSE);

        // Thumbnail width comes from this activity, so the pipeline decodes images at the size the
        // list rows use.
        int imageWidth = CollectionListActivity.calculateImageWidth(this);
        // The loader wraps the cache named by the same default config that was just initialised,
        // with that config's size.
        SicsImageLoader sicsImageLoader = new SicsImageLoader(sicsManager.getSicsCache(config.getCacheName()), config.getCacheSize());
        TagImageProcessPipelineFactory imageProcessPipelineFactory = new TagImageProcessPipelineFactory(mediaItemDao, diskStore, networkStore, tagDao, coverWarehouse, imageWidth, sicsImageLoader);

        FreetimeProfileListAdapter freetimeProfileListAdapter = new FreetimeProfileListAdapter(this, profiles, ThorGalleryApplication.getBean(AppKeys.THOR_FREE_TIME), tagDao, imageProcessPipelineFactory);
        ((ListView) findViewById(R.id.folder_list)).setAdapter(freetimeProfileListAdapter);

        ((ListView) findViewById(R.id.folder_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Forwarding the row tap to the checkbox's performClick toggles it and runs the
            // checkbox's own click handling, so the whole row acts as the toggle.
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                ((CheckBox) view.findViewById(R.id.folder_settings_checkBox)).performClick();
            }
        });

        // The adapter is already set on the list view above; the caller receives null, not the
        // adapter.
        return null;
    }
}
