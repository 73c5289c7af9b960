/*
 * Lists the collections of one tag type in a grid. Tags are read from the tag store into a list
 * that the adapter serves, and each cell is drawn by a badge-capable view factory whose images
 * come through a pipeline factory over the screen's own cache. The list is reloaded on resume, on
 * any change to this tag type while the screen is resumed, and on account changes. Reloads from
 * the observer and from the account callbacks are posted to the UI thread. The screen also
 * registers itself as the current collection activity for its lifetime.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.tag.TagTagTypeObserver;
import com.amazon.gallery.framework.gallery.widget.pipeline.TagImageProcessPipelineFactory;
import com.amazon.gallery.framework.gallery.widget.sics.GallerySicsConfig;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageLoader;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.metrics.UIClickMetrics;
import com.amazon.gallery.framework.kindle.ui.NoContentOverlay;
import com.amazon.gallery.framework.kindle.widget.BadgableTagGridItemViewFactory;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.photos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of the collections of one type (the intent's "tagType": albums, cloud folders or
 * device folders), each shown by its cover; tapping one opens it in the launcher. The grid follows
 * changes to the collections and to the account.
 */
public abstract class CollectionListActivity extends GridActivity<Tag> {
    private TagType tagType;
    /**
     * The list the adapter reads; only reloadTags changes it, and only on the UI thread.
     */
    private final List<Tag> tags = new ArrayList<Tag>();
    private BadgableTagGridItemViewFactory viewFactory;

    private final TagTagTypeObserver tagObserver = new TagTagTypeObserver() {
        @Override
        public void onTagsChanged(TagType type, ChangeList<Tag> changeList) {
            // The type and the change list are ignored: any change reloads the whole list.
            reloadTagsOnUiThread();
        }
    };

    public CollectionListActivity(CollectionListActivityParams activityParams) {
        super(activityParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String type = getIntent().getStringExtra("tagType");
        // A missing extra means albums; a name that is not a TagType makes valueOf throw
        // IllegalArgumentException. This runs before super.onCreate, so tagType is already set for
        // anything the base class calls during creation.
        tagType = type != null ? TagType.valueOf(type) : TagType.ALBUM;
        super.onCreate(savedInstanceState);
        getApplicationBeanFactory().putBean(Keys.CURRENT_COLLECTION_ACTIVITY, this);
    }

    @Override
    public void onResume() {
        // Registered here and removed in onPause, so tag changes are followed only while the
        // screen is resumed; the reload picks up changes made while it was paused.
        tagDao.registerObserver(tagObserver, tagType);
        reloadTags();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        tagDao.unregisterObserver(tagObserver, tagType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points at this instance, since a newer screen may have replaced
        // it in its own onCreate.
        if (getApplicationBean(Keys.CURRENT_COLLECTION_ACTIVITY) == this) {
            getApplicationBeanFactory().putBean(Keys.CURRENT_COLLECTION_ACTIVITY, null);
        }
    }

    public final TagType getTagType() {
        return tagType;
    }

    private void reloadTags() {
        tags.clear();
        tags.addAll(tagDao.getTagsByType(tagType));
        listAdapter.notifyDataSetChanged();
    }

    private void reloadTagsOnUiThread() {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, which keeps list and adapter changes on one thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadTags();
            }
        });
    }

    @Override
    public void onAccountRegistered() {
        reloadTagsOnUiThread();
    }

    @Override
    public void onAccountDeregistered() {
        reloadTagsOnUiThread();
    }

    @Override
    public void setActivityContentView() {
        setContentView(R.layout.collection_list_activity);
    }

    @Override
    protected void initPipelineFactory() {
        final GallerySicsConfig config = GallerySicsConfig.DEFAULT_CONFIG;
        // The cache is created here, before its name and size are read for the image loader.
        sicsManager.initCache(config);
        pipelineFactory = new TagImageProcessPipelineFactory(mediaItemDao, getApplicationBean(Keys.DISK_STORE),
                getApplicationBean(Keys.NETWORK_STORE), tagDao, getApplicationBean(Keys.COVER_ID_WAREHOUSE),
                calculateImageWidth(this), new SicsImageLoader(sicsManager.getSicsCache(config.getCacheName()), config.getCacheSize()));
    }

    @Override
    protected void initListAdapter() {
        // The factory gets pipelineFactory as it is at this moment, so initPipelineFactory has to
        // have run first.
        viewFactory = new BadgableTagGridItemViewFactory(networkConnectivity);
        viewFactory.setContext(this);
        viewFactory.setBoundingSize(calculateImageWidth(this));
        viewFactory.setPipelineCache(pipelineCache);
        viewFactory.setLoadingStatusTracker(statusTracker);
        viewFactory.setPlaceHolderHelper(placeHolderHelper);
        viewFactory.setPipelineFactory(pipelineFactory);
        listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return tags.size();
            }

            @Override
            public Object getItem(int position) {
                return tags.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so an id does not stay with its tag across reloads.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return viewFactory.getView(tags.get(position), convertView);
            }
        };
    }

    @Override
    protected void onClick(View v, int position) {
        launchCollectionViewActivity(tags.get(position));
    }

    @Override
    protected NoContentOverlay.ContentMode getContentMode() {
        // Device folders use the device no-content mode; albums and cloud folders use the cloud
        // mode.
        return tagType == TagType.LOCAL_FOLDER ? NoContentOverlay.ContentMode.DEVICE : NoContentOverlay.ContentMode.CLOUD;
    }

    @Override
    protected Enum<?> getOpenEvent() {
        switch (tagType) {
            case ALBUM:
                return UIClickMetrics.MetricsEvent.LeftPanelAlbums;
            case LOCAL_FOLDER:
                return UIClickMetrics.MetricsEvent.LeftPanelLocal;
            // Any type other than albums and device folders, such as cloud folders, counts as the
            // folders event.
            default:
                return UIClickMetrics.MetricsEvent.LeftPanelFolders;
        }
    }
}
