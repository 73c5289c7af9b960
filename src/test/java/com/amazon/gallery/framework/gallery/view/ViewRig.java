/*
 * Builds a Robolectric activity, a multi-select manager and a TestViewManagerConfig, then a
 * ViewManager over the GalleryRig's DAOs and database, wired with the setters the gallery screen
 * uses and started with init. Navigation to tags, focus gained or lost and selection counts are
 * each appended to events as a space-terminated token, so a test compares the whole history as one
 * string. awaitLayout drives animations with Robolectric's clock, and centerOf turns a layout item
 * into the screen point that the controller's tap methods take.
 */
package com.amazon.gallery.framework.gallery.view;

import android.app.Activity;
import android.graphics.RectF;

import com.amazon.gallery.foundation.anim.AnimManager;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.LayoutUtils;
import com.amazon.gallery.foundation.ui.layout.LayoutVirtualViewManager;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.model.TimelineModel;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.gallery.app.gfx.GalleryRenderer;
import com.amazon.gallery.framework.gallery.config.GalleryConfiguration;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.http.rest.account.UserManager;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * A view manager over the rig's items, wired as the gallery screen wires it, with a listener that
 * records the view's changes.
 */
public final class ViewRig {
    /**
     * Field order matters: the activity is built and set up here, before config, whose constructor
     * reads it.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final MultiSelectDrawableManager multiSelect = new MultiSelectDrawableManager();
    public final TestViewManagerConfig config = new TestViewManagerConfig(activity);
    /**
     * Shared by the navigateTo override and the state listener, so their tokens interleave in call
     * order.
     */
    public final StringBuilder events = new StringBuilder();
    public final ViewManager viewManager;

    public ViewRig(GalleryRig rig) {
        GalleryRenderer renderer = new GalleryRenderer(activity);
        // The anonymous subclass replaces navigateTo(TagType) with a record of "tags:" and the
        // type, so a tag navigation shows up in events instead of running.
        viewManager = new ViewManager(activity, config, rig.mediaItemDao, rig.tagDao, new SortTypeDao(rig.db),
                new TimelineModel(rig.mediaItemDao, rig.db), renderer, null, new ViewDescriptorQuery(),
                new UserManager(new ActiveAccountAccessor(activity)), null) {
            @Override
            public void navigateTo(TagType tagType) {
                events.append("tags:").append(tagType).append(' ');
            }
        };
        // Must follow construction: the config's controllers need the finished view manager, which
        // in turn needed the config first.
        config.init(viewManager, multiSelect);
        // The renderer was built before the view manager and only gets it here, for the same
        // reason.
        renderer.setViewManager(viewManager);
        // Starts from an empty ViewDescriptor rather than one read from gallery settings.
        viewManager.setGalleryConfiguration(new GalleryConfiguration() {
            @Override
            public ViewDescriptor getInitialViewDescriptor() {
                return new ViewDescriptor();
            }
        });
        viewManager.setMultiSelectManager(multiSelect);
        viewManager.setLayoutVirtualViewManager(new LayoutVirtualViewManager());
        viewManager.setMediaItemDrawableFactory(new MediaItemDrawableFactory());
        viewManager.setProfiler(new Profiler());
        // Only these three callbacks record anything; selecting two items and then deselecting one
        // gives "selected:1 selected:2 selected:1 ".
        viewManager.addViewStateListener(new NoOpViewStateListener() {
            @Override
            public void onFocusedGained(ViewDescriptor descriptor) {
                events.append("gained ");
            }

            @Override
            public void onFocusedLost(ViewDescriptor descriptor) {
                events.append("lost ");
            }

            @Override
            public void onSelectionSetChanged(int selectedCount) {
                events.append("selected:").append(selectedCount).append(' ');
            }
        });
        // Runs last, once every collaborator and the listener are in place.
        viewManager.init();
    }

    /**
     * Runs animation frames until the view shows a layout of the type.
     */
    public Layout awaitLayout(final LayoutType type) throws Exception {
        // Each poll advances Robolectric's system clock by 50 ms and runs one pass of the
        // animation manager, so transitions progress without real time passing. The check holds
        // only when the current layout has the wanted type and an item at index 0, that is, once
        // items are laid out.
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                AnimManager.getInstance().run();
                Layout layout = viewManager.getCurrentLayout();
                return layout != null && layout.getType() == type && layout.getItem(0) != null;
            }
        });
        // Reads the layout again after polling, which is the one that met the check.
        return viewManager.getCurrentLayout();
    }

    /**
     * The screen point at the middle of the layout's item.
     */
    public static float[] centerOf(Layout layout, int index) {
        // The item's rect is in layout coordinates; LayoutUtils maps it to screen coordinates, and
        // the centre comes back as {x, y} for onTap or onLongTap.
        LayoutItem item = layout.getItem(index);
        RectF rect = new RectF();
        item.getRect(rect);
        RectF screen = new RectF();
        LayoutUtils.screenFromLayout(layout, rect, screen);
        return new float[] {screen.centerX(), screen.centerY()};
    }
}
