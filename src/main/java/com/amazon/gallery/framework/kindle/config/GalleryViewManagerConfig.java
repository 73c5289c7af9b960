/*
 * Supplies a view manager with its layouts, controllers, navigation transitions, overlay factories
 * and timeline divider textures, and other configs extend it. The constructor builds the
 * controllers once. The renderer, view manager, timeline navigator, context menu, selection
 * drawable manager and overlay factories arrive later through setters. init must run after the
 * view manager and navigator are set, because it passes them to the controllers. On each layout
 * change getController swaps the controller the renderer runs and returns a CompositeController
 * for that layout type, while getNavTransition picks the transition between two layout types.
 * Mosaic row patterns and the divider factory are built on first use and cached in fields.
 */
package com.amazon.gallery.framework.kindle.config;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ViewConfiguration;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.ui.contextmenu.ContextMenu;
import com.amazon.gallery.foundation.ui.controller.AbstractController;
import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.FreezedSingleController;
import com.amazon.gallery.foundation.ui.controller.PanningController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.PagedLayout;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.ui.layout.grid.GridLayout;
import com.amazon.gallery.foundation.ui.layout.mosaic.ImageEater;
import com.amazon.gallery.foundation.ui.layout.mosaic.MosaicLayout;
import com.amazon.gallery.foundation.ui.layout.mosaic.RootImageEater;
import com.amazon.gallery.foundation.ui.layout.mosaic.SplitDimension;
import com.amazon.gallery.foundation.ui.layout.single.SingleLayout;
import com.amazon.gallery.foundation.ui.layout.zoom.ZoomLayout;
import com.amazon.gallery.framework.gallery.DividerTextureFactory;
import com.amazon.gallery.framework.gallery.OverlayFactory;
import com.amazon.gallery.framework.gallery.app.gfx.GalleryRenderer;
import com.amazon.gallery.framework.gallery.timeline.TimelineNavigator;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewManagerConfig;
import com.amazon.gallery.framework.gallery.view.controller.CabSelectionController;
import com.amazon.gallery.framework.gallery.view.controller.CompositeController;
import com.amazon.gallery.framework.gallery.view.controller.MediaAwareSingleController;
import com.amazon.gallery.framework.gallery.view.controller.NavigationController;
import com.amazon.gallery.framework.gallery.view.controller.OverlayController;
import com.amazon.gallery.framework.gallery.view.controller.OverlayVideoController;
import com.amazon.gallery.framework.gallery.view.controller.ZoomController;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.gallery.view.traits.PeleTraits;
import com.amazon.gallery.framework.gallery.view.transitions.CollectionAndSingleLayout;
import com.amazon.gallery.framework.gallery.view.transitions.CollectionToSingleLayout;
import com.amazon.gallery.framework.gallery.view.transitions.NavigationTransition;
import com.amazon.gallery.framework.gallery.view.transitions.NoOpTransition;
import com.amazon.gallery.framework.gallery.view.transitions.SingleLayoutToCollection;
import com.amazon.gallery.framework.kindle.timeline.TimelineController;
import com.amazon.photos.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryViewManagerConfig implements ViewManagerConfig {
    /**
     * Every resource lookup and ViewConfiguration query in this class goes through this activity.
     */
    protected final Activity context;

    /**
     * Null until setViewManager runs. init and the subclasses' getController read it, so it must
     * be set first.
     */
    protected ViewManager viewManager;
    /**
     * Null until setGalleryRenderer runs. getController adds and removes the active controller on
     * it, so it must be set before the first layout change.
     */
    protected GalleryRenderer galleryRenderer;
    protected NavigationController navigationController;
    /**
     * The one controller currently registered with the renderer, null until the first
     * getController call; subclasses read and replace it too.
     */
    protected AbstractController activeController;
    protected MediaAwareSingleController singleController;
    protected PanningController panningController;
    protected ZoomController zoomController;
    protected FreezedSingleController freezedSingleController;
    protected OverlayController overlayVideoController;
    protected CabSelectionController selectionController;
    protected TimelineController timelineController;
    /**
     * Kept only until init hands it to the timeline controller.
     */
    protected TimelineNavigator timelineNavigator;
    protected PeleTraits peleTraits;

    /**
     * The three overlay factories stay null until their setters run, and getOverlayFactory returns
     * them as they are, so it can return null.
     */
    protected OverlayFactory allPhotosOverlayFactory;
    protected OverlayFactory commonOverlayFactory;
    protected OverlayFactory singleOverlayFactory;
    protected DividerTextureFactory dividerTextureFactory;
    /**
     * Mosaic row patterns, filled by the first landscape getLayout call and reused after that, so
     * a later change in display width does not rebuild them.
     */
    protected RootImageEater[] mosaicViewEaters;

    public GalleryViewManagerConfig(Activity context) {
        this.context = context;
        this.singleController = new MediaAwareSingleController();
        this.singleController.setContext(context);
        // Panning and zoom both take the platform's default scroll friction for their flings.
        this.panningController = new PanningController(ViewConfiguration.getScrollFriction());
        this.panningController.setContext(context);
        this.zoomController = new ZoomController(ViewConfiguration.getScrollFriction());
        this.zoomController.setContext(context);
        this.navigationController = new NavigationController(context);
        this.selectionController = new CabSelectionController();
        this.timelineController = new TimelineController();
        this.freezedSingleController = new FreezedSingleController();
        this.overlayVideoController = new OverlayVideoController();
        this.peleTraits = new PeleTraits();
        // Computed with fullScreen false, though this class's getTopOffset ignores the flag.
        // Because it calls an overridable method from the constructor, a subclass override runs
        // before the subclass's own fields are set.
        this.peleTraits.setTopOffset(getTopOffset(false));
    }

    public final void setGalleryRenderer(GalleryRenderer galleryRenderer) {
        this.galleryRenderer = galleryRenderer;
    }

    public final void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    /**
     * The menu that a long press on an item of the collection or of the single view opens.
     */
    public final void setContextMenu(ContextMenu contextMenu) {
        // Only the panning and single controllers receive the menu; the zoom controller does not.
        this.panningController.setContextMenu(contextMenu);
        this.singleController.setContextMenu(contextMenu);
    }

    public final void setTimelineNavigator(TimelineNavigator timelineNavigator) {
        this.timelineNavigator = timelineNavigator;
    }

    public final void setMultiSelectManager(MultiSelectDrawableManager multiSelectDrawableManager) {
        // Passed straight to the selection controller; the config keeps no reference of its own.
        this.selectionController.setMultiSelectManager(multiSelectDrawableManager);
    }

    public void init() {
        // Must run after setViewManager and setTimelineNavigator. It copies those references into
        // the controllers, so later calls to those setters do not reach them.
        this.navigationController.viewManager = this.viewManager;
        this.selectionController.setViewManager(this.viewManager);
        this.peleTraits.setViewManager(this.viewManager);
        this.zoomController.setViewNavigator(this.viewManager);
        this.singleController.setViewManager(viewManager);
        this.timelineController.setTimelineNavigator(timelineNavigator);
        this.timelineController.setViewManager(viewManager);
        // Runs last, after peleTraits has received its view manager above.
        this.peleTraits.init();
    }

    @Override
    public float getTopOffset(boolean fullScreen) {
        Resources res = this.context.getResources();
        // The chrome height dimension plus the status bar height; the fullScreen argument does not
        // change the result. For example, a 56 px chrome with a 24 px status bar gives 80.
        return res.getDimension(R.dimen.CHROME_HEIGHT) + getStatusBarHeight(this.context);
    }

    @Override
    public final float getWhisperPlayPanelHeight() {
        return this.context.getResources().getDimension(R.dimen.whisperplay_container_height);
    }

    @Override
    public boolean isShadowEnabled(LayoutType layoutType) {
        // Shadows are off for every layout type in this class.
        return false;
    }

    public static int getStatusBarHeight(Context c) {
        int result = 0;
        // Looks up the status bar height by name in the platform's own resources. getIdentifier
        // returns 0 when no such resource exists, and the method then returns 0.
        int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public final Layout getSingleLayout() {
        PagedLayout ret = new SingleLayout();
        ret.setAllowedOverscroll(ViewConfiguration.get(this.context).getScaledOverscrollDistance());
        ret.setSoftkeyBarSize(this.context.getResources().getDimension(R.dimen.SOFT_KEYS_BAR_HEIGHT));
        // The single layout uses cache window factors of 4 in each direction, against 2 for the
        // collection layouts in getLayout.
        ret.setForwardCacheWindowFactor(4.0F);
        ret.setReverseCacheWindowFactor(4.0F);
        return ret;
    }

    @Override
    public final Layout getZoomLayout(SingleLayout prevLayout, HitTestResult htResult) {
        // Each call wraps the given single layout and hit result in a new zoom layout; only
        // overscroll is configured here.
        Layout layout = new ZoomLayout(prevLayout, htResult);
        layout.setAllowedOverscroll(ViewConfiguration.get(this.context).getScaledOverscrollDistance());
        return layout;
    }

    @Override
    public final Layout getLayout() {
        Configuration configuration = this.context.getResources().getConfiguration();
        // Landscape gets a horizontally scrolling mosaic. Portrait and any other orientation value
        // get a vertically scrolling grid.
        boolean canUseMosaicLayout = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        PagedLayout layout;
        if (canUseMosaicLayout) {
            MosaicLayout mosaicLayout = new MosaicLayout();
            mosaicLayout.setSoftkeyBarSize(this.context.getResources().getDimension(R.dimen.SOFT_KEYS_BAR_HEIGHT));
            mosaicLayout.setScrollDirection(ScrollDirection.HORIZONTAL);

            // The row patterns are built once; displays at least 1600 px wide get a different set of extra patterns.
            if (mosaicViewEaters == null) {

                // Width is read only while the cache is empty, so the chosen pattern set follows
                // the display width at first use.
                int width = this.context.getResources().getDisplayMetrics().widthPixels;

                // Six patterns are common to both widths and each branch below adds four more, for
                // ten in all.
                List<RootImageEater> mosaicViewEatersTemp = new ArrayList<RootImageEater>();
                mosaicViewEatersTemp.add(ImageEater.rootEater(1, 1,
                        ImageEater.fillEater(1)));

                // This pattern and the next share the same root arguments with their two fill
                // children in reverse order; later pairs mirror each other in the same way.
                mosaicViewEatersTemp.add(ImageEater.rootEater(17, 36,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(2),
                                ImageEater.fillEater(1))));

                mosaicViewEatersTemp.add(ImageEater.rootEater(17, 36,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(2))));

                mosaicViewEatersTemp.add(ImageEater.rootEater(1, 3,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(1))));

                mosaicViewEatersTemp.add(ImageEater.rootEater(3, 4,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(1))));

                mosaicViewEatersTemp.add(ImageEater.rootEater(1, 2,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(1))));

                // A display exactly 1600 px wide takes this branch, and 1599 takes the other. The
                // wide set has three-way splits and a horizontal split beside a fill of 1; the
                // narrow set puts the horizontal split beside a fill of 2.
                if (width >= 1600) {
                    mosaicViewEatersTemp.add(ImageEater.rootEater(17, 48,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.fillEater(1),
                                    ImageEater.fillEater(1),
                                    ImageEater.fillEater(2))));

                    mosaicViewEatersTemp.add(ImageEater.rootEater(17, 48,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.fillEater(2),
                                    ImageEater.fillEater(1),
                                    ImageEater.fillEater(1))));

                    mosaicViewEatersTemp.add(ImageEater.rootEater(17, 24,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.fillEater(1),
                                    ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                            ImageEater.fillEater(1),
                                            ImageEater.fillEater(1)))));

                    mosaicViewEatersTemp.add(ImageEater.rootEater(17, 24,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                            ImageEater.fillEater(1),
                                            ImageEater.fillEater(1)),
                                    ImageEater.fillEater(1))));
                } else {
                    mosaicViewEatersTemp.add(ImageEater.rootEater(4, 9,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.fillEater(2),
                                    ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                            ImageEater.fillEater(1),
                                            ImageEater.fillEater(1)))));

                    mosaicViewEatersTemp.add(ImageEater.rootEater(4, 9,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                            ImageEater.fillEater(1),
                                            ImageEater.fillEater(1)),
                                    ImageEater.fillEater(2))));

                    mosaicViewEatersTemp.add(ImageEater.rootEater(1, 1,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.fillEater(2),
                                    ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                            ImageEater.fillEater(1),
                                            ImageEater.fillEater(1)))));

                    mosaicViewEatersTemp.add(ImageEater.rootEater(1, 1,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                            ImageEater.fillEater(1),
                                            ImageEater.fillEater(1)),
                                    ImageEater.fillEater(2))));
                }

                // Stored as an array, so every later MosaicLayout receives the same pattern
                // objects.
                mosaicViewEaters = mosaicViewEatersTemp.toArray(new RootImageEater[mosaicViewEatersTemp.size()]);
            }

            mosaicLayout.setEaters(mosaicViewEaters);
            layout = mosaicLayout;
        } else {
            GridLayout gridLayout = new GridLayout();
            gridLayout.setSoftkeyBarSize(this.context.getResources().getDimension(R.dimen.SOFT_KEYS_BAR_HEIGHT));
            gridLayout.setScrollDirection(ScrollDirection.VERTICAL);

            // Column count and padding come from integer resources, so they can differ per
            // resource configuration.
            final int numColumns = this.context.getResources().getInteger(R.integer.GRID_PHOTOS_NUM_COLUMNS);
            gridLayout.setThumbnailsPerRow(numColumns);

            layout = gridLayout;
        }

        // The settings from here on apply to the mosaic and the grid alike.
        layout.setAllowedOverscroll(ViewConfiguration.get(this.context).getScaledOverscrollDistance());
        layout.setNumberPagesToPreload();
        layout.setForwardCacheWindowFactor(2.0F);
        layout.setReverseCacheWindowFactor(2.0F);

        final int padding = this.context.getResources().getInteger(R.integer.GRID_PHOTOS_PADDING);
        layout.setPadding(padding);

        return layout;
    }

    @Override
    public final OverlayFactory getOverlayFactory(ViewDescriptor viewDescriptor) {
        // A descriptor with a media item gets the single-item factory whatever its collection
        // type. Otherwise EVERYTHING collections get the all-photos factory and any other
        // collection type gets the common one.
        if (viewDescriptor.mediaItem != null) {
            return singleOverlayFactory;
        }
        if (viewDescriptor.collectionType == ViewDescriptor.CollectionType.EVERYTHING) {
            return allPhotosOverlayFactory;
        } else {
            return commonOverlayFactory;
        }
    }

    @Override
    public Controller getController(Layout currentLayout) {
        // Only the latest active controller stays registered with the renderer; on the first call
        // nothing is removed.
        if (this.activeController != null) {
            this.galleryRenderer.removeRunnable(this.activeController);
        }

        CompositeController compositeController;
        switch (currentLayout.getType()) {
            case GRID:
            case MOSAIC:
                this.activeController = this.panningController;
                compositeController = new CompositeController(
                        this.peleTraits,
                        this.selectionController,
                        this.panningController,
                        this.navigationController);
                break;

            case SINGLE:
                this.activeController = this.singleController;
                // The single composite puts the frozen single and overlay video controllers ahead
                // of the single controller and lists peleTraits last.
                compositeController = new CompositeController(
                        this.freezedSingleController,
                        this.overlayVideoController,
                        this.singleController,
                        this.navigationController,
                        this.peleTraits);
                break;

            case ZOOM:
                this.activeController = this.zoomController;
                compositeController = new CompositeController(
                        this.peleTraits,
                        this.zoomController,
                        this.navigationController);
                break;

            default:
                // Unlisted types throw with the type in the message. ChooserViewManagerConfig and
                // FreetimeViewManagerConfig override this method and fall back to panning instead.
                throw new RuntimeException(String.format("no controller defined for layoutType = %s",
                        currentLayout.getType()));
        }

        // Registers only the controller chosen by the switch above.
        this.galleryRenderer.addRunnable(this.activeController);
        return compositeController;
    }

    @Override
    public final NavigationTransition getNavTransition(GfxRenderer gfxRenderer, Layout prev, Layout next) {
        // Collection-to-single and single-to-collection each get their own transition, and single
        // to zoom or back share one. Every other pair, such as grid to mosaic, zoom to grid or
        // single to single, gets a no-op transition built from the renderer and both layouts.
        final LayoutType pLayoutType = prev.getType();
        final LayoutType nextLayoutType = next.getType();

        if (nextLayoutType == LayoutType.SINGLE &&
                (pLayoutType == LayoutType.MOSAIC
                        || pLayoutType == LayoutType.GRID)) {
            return new CollectionToSingleLayout();
        } else if (
                pLayoutType == LayoutType.SINGLE &&
                        (nextLayoutType == LayoutType.MOSAIC
                                || nextLayoutType == LayoutType.GRID)) {
            return new SingleLayoutToCollection();
        } else if (
                (pLayoutType == LayoutType.SINGLE && nextLayoutType == LayoutType.ZOOM)
                        || (pLayoutType == LayoutType.ZOOM && nextLayoutType == LayoutType.SINGLE)) {
            return new CollectionAndSingleLayout();
        } else {
            return new NoOpTransition(gfxRenderer, prev, next);
        }
    }

    @Override
    public final DividerTextureFactory getDividerTextureFactory() {
        // Built from resources on the first call and then cached, so later calls return the same
        // factory even if the resource values would now differ.
        if (this.dividerTextureFactory == null) {
            this.dividerTextureFactory = new DividerTextureFactory(context);

            final Resources res = context.getResources();
            // Paddings, text dimensions and offsets are read as pixel sizes, while the three font
            // sizes are plain integers passed on unchanged.
            final int textPadding = res.getDimensionPixelSize(R.dimen.timeline_divider_text_padding);
            final int smallYearPadding = res.getDimensionPixelSize(R.dimen.timeline_divider_small_text_padding);
            this.dividerTextureFactory.textPadding = textPadding;
            this.dividerTextureFactory.smallYearPadding = smallYearPadding;

            final int yearFontSize = res.getInteger(R.integer.timeline_large_year_font_size);
            final int monthFontSize = res.getInteger(R.integer.timeline_month_font_size);
            final int smallYearFontSize = res.getInteger(R.integer.timeline_small_year_font_size);
            this.dividerTextureFactory.largeYearSize = yearFontSize;
            this.dividerTextureFactory.monthSize = monthFontSize;
            this.dividerTextureFactory.smallYearSize = smallYearFontSize;

            final int dimX = res.getDimensionPixelSize(R.dimen.timeline_divider_text_dim_x);
            final int dimY = res.getDimensionPixelSize(R.dimen.timeline_divider_text_dim_y);
            this.dividerTextureFactory.textDimentionX = dimX;
            this.dividerTextureFactory.textDimentionY = dimY;

            final int smallYearXOffset = res.getDimensionPixelSize(R.dimen.timeline_divider_small_year_x_offset);
            final int smallYearYOffset = res.getDimensionPixelSize(R.dimen.timeline_divider_small_year_y_offset);
            this.dividerTextureFactory.smallYearXOffset = smallYearXOffset;
            this.dividerTextureFactory.smallYearYOffset = smallYearYOffset;
        }

        return this.dividerTextureFactory;
    }

    @Override
    public boolean hasSingleLayout() {
        return true;
    }

    public final TimelineController getTimelineController() {
        // Returns the same controller instance that the constructor built and that init wires.
        return timelineController;
    }

    public final void setAllPhotosOverlayFactory(OverlayFactory overlayFactory) {
        this.allPhotosOverlayFactory = overlayFactory;
    }

    public final void setCommonOverlayFactory(OverlayFactory overlayFactory) {
        this.commonOverlayFactory = overlayFactory;
    }

    /**
     * Feeds the media-item branch of getOverlayFactory.
     */
    public final void setSingleOverlayFactory(OverlayFactory overlayFactory) {
        this.singleOverlayFactory = overlayFactory;
    }
}
