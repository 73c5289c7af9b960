/*
 * Specializes the gallery ViewManager for this app: it tracks whether the current view shows a
 * timeline, hands each newly built item list to the WhisperPlay and timeline controllers, and
 * decides how navigating to a tag type leaves the activity. The instance registers on
 * GlobalMessagingBus when it is constructed and unregisters in onDestroy, so onDestroy must run
 * for the subscription to end. While it is registered, WhisperPlay connection events switch
 * WhisperPlay mode on or off.
 */
package com.amazon.gallery.thor.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.WhisperplayConnectionEvent;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.model.TimelineModel;
import com.amazon.gallery.framework.gallery.DrawableItemList;
import com.amazon.gallery.framework.gallery.TimelineDrawableList;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewDescriptorQuery;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.activity.Chooser;
import com.amazon.gallery.framework.kindle.config.GalleryViewManagerConfig;
import com.amazon.gallery.framework.kindle.gfx.KindleRenderer;
import com.amazon.gallery.framework.kindle.timeline.TimelineNavigatorListImpl;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.http.rest.account.UserManager;
import com.amazon.gallery.thor.app.activity.ThorCollectionListActivity;
import com.amazon.gallery.whisperplay.config.WhisperPlayGalleryViewManagerConfig;
import com.amazon.photos.R;
import com.squareup.otto.Subscribe;

/**
 * Extension of ViewManager to handle launching activities.
 */
public final class GalleryViewManager extends ViewManager {
    /**
     * Starts false and is recomputed on every createDrawableItemList call; hasTimeline() reports
     * the last computed value.
     */
    private boolean hasTimeline = false;

    public GalleryViewManager(BeanAwareActivity activity,
                              GalleryViewManagerConfig config,
                              MediaItemDao mediaItemDao,
                              TagDao tagDao,
                              SortTypeDao sortDao,
                              TimelineModel timelineModel,
                              KindleRenderer kindleRenderer,
                              PhotosDemoManager photosDemoManager,
                              ViewDescriptorQuery viewDescriptorQuery,
                              UserManager ddsUserManager,
                              TimelineNavigatorListImpl timelineNavigatorListImpl) {
        super(activity, config, mediaItemDao, tagDao, sortDao, timelineModel, kindleRenderer, photosDemoManager,
            viewDescriptorQuery, ddsUserManager, timelineNavigatorListImpl);

        /* Register for bus events */
        GlobalMessagingBus.register(this);
    }

    @Override
    public boolean hasTimeline() {
        return hasTimeline;
    }

    @Override
    public void navigateTo(TagType type) {
        // The chooser branch puts the TagType itself in the extra, while the other branch puts its
        // string form, so receivers must read "tagType" differently in each case.
        if (activity instanceof Chooser) {
            // If we're in PICK mode return the type back to
            // the calling activity.
            Intent data = new Intent();
            data.putExtra("tagType", type);
            activity.setResult(Activity.RESULT_CANCELED, data);
        } else {
            Intent intent = new Intent(activity, ThorCollectionListActivity.class);
            // CLEAR_TOP closes any activities above an existing ThorCollectionListActivity in the
            // task instead of stacking a second copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tagType", type.toString());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.delay_fade_enter, R.anim.delay_fade_exit);
        }
        // Both branches finish the current activity, so navigating to a tag type always leaves
        // this screen.
        activity.finish();
    }

    @Override
    public DrawableItemList createDrawableItemList(MediaItemCollection mediaItemCollection, boolean scrollToPosition) {
        // A timeline needs a descriptor that targets no single media item, portrait orientation
        // and the EVERYTHING collection type. For example, rotating to landscape turns it off at
        // the next list build. It is set before the super call, so any hasTimeline() query made
        // while the list is built already sees the new value.
        hasTimeline = viewDescriptor != null &&
                      viewDescriptor.mediaItem == null &&
                      activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                      viewDescriptor.collectionType == ViewDescriptor.CollectionType.EVERYTHING;

        DrawableItemList list = super.createDrawableItemList(mediaItemCollection, scrollToPosition);

        // With a WhisperPlay config, the new list becomes the controller's index converter and
        // replaces the one set by the previous build.
        if (config instanceof WhisperPlayGalleryViewManagerConfig) {
            ((WhisperPlayGalleryViewManagerConfig) config).whisperPlayController.indexConverter = list;
        }
        if (hasTimeline) {
            // The cast relies on the list built while hasTimeline is true being a
            // TimelineDrawableList, which the timeline controller then works on.
            TimelineDrawableList derivedList = (TimelineDrawableList) list;
            ((GalleryViewManagerConfig)config).getTimelineController().drawableList = derivedList ;
        }

        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in the constructor and ends delivery of bus events to this
        // instance.
        GlobalMessagingBus.unregister(this);
    }

    // Register for Whisperplay events.
    @Subscribe
    @SuppressWarnings("unused")
    public void onWhisperplayConnectionEvent(WhisperplayConnectionEvent event) {
        // A true deviceConnected enables WhisperPlay mode and false disables it.
        setWhisperPlayModeEnabled(event.deviceConnected);
    }
}
