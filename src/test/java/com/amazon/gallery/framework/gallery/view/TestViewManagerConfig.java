/*
 * Supplies a view manager with a fixed configuration: a vertical grid three thumbnails wide, a
 * single-item layout, a zoom layout over it, and a transition chosen by the pair of layout types.
 * One overlay factory, one navigation controller and one selection controller are made with the
 * object and handed out on every call, so whatever state they keep is shared across layouts. The
 * controllers are built before any view manager exists and only receive it through init, so init
 * must run once the view manager is constructed. Offsets, shadows and panel height are fixed at
 * zero or off.
 */
package com.amazon.gallery.framework.gallery.view;

import android.app.Activity;
import android.view.View;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureSource;
import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.ui.layout.grid.GridLayout;
import com.amazon.gallery.foundation.ui.layout.single.SingleLayout;
import com.amazon.gallery.foundation.ui.layout.zoom.ZoomLayout;
import com.amazon.gallery.framework.gallery.DividerTextureFactory;
import com.amazon.gallery.framework.gallery.OverlayFactory;
import com.amazon.gallery.framework.gallery.app.overlay.ItemOrCollectionOverlayFactory;
import com.amazon.gallery.framework.gallery.view.controller.CabSelectionController;
import com.amazon.gallery.framework.gallery.view.controller.CompositeController;
import com.amazon.gallery.framework.gallery.view.controller.NavigationController;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.gallery.view.transitions.CollectionAndSingleLayout;
import com.amazon.gallery.framework.gallery.view.transitions.CollectionToSingleLayout;
import com.amazon.gallery.framework.gallery.view.transitions.NavigationTransition;
import com.amazon.gallery.framework.gallery.view.transitions.NoOpTransition;
import com.amazon.gallery.framework.gallery.view.transitions.SingleLayoutToCollection;

import java.util.HashMap;

/**
 * The launcher's view configuration cut down to what the views take: a three-column grid, the
 * single layout, item overlays, selection and navigation controllers, and the transitions between
 * layouts.
 */
public final class TestViewManagerConfig implements ViewManagerConfig {
    private final Activity activity;
    /**
     * The one overlay factory returned for every view descriptor; the constructor gives it the
     * activity, an empty map as its inflated view cache and a texture source before anything can
     * ask for it.
     */
    private final ItemOrCollectionOverlayFactory overlayFactory = new ItemOrCollectionOverlayFactory();
    public final NavigationController navigationController;
    public final CabSelectionController selectionController = new CabSelectionController();

    public TestViewManagerConfig(Activity activity) {
        this.activity = activity;
        // The navigation controller takes the activity, so it is built here rather than at the
        // field, where the activity is not yet assigned.
        this.navigationController = new NavigationController(activity);
        overlayFactory.setContext(activity);
        overlayFactory.setInflatedViewCache(new HashMap<String, View>());
        overlayFactory.setTextureSource(new ViewTextureSource());
    }

    /**
     * Hands the view manager to both controllers and the multi-select manager to the selection
     * controller. The view manager takes this config in its constructor, so the caller can only
     * run this afterwards, as ViewRig does.
     */
    public void init(ViewManager viewManager, MultiSelectDrawableManager multiSelect) {
        navigationController.viewManager = viewManager;
        selectionController.setViewManager(viewManager);
        selectionController.setMultiSelectManager(multiSelect);
    }

    /**
     * Ignores the layout: every call wraps the same two controllers, selection listed first, in a
     * new composite, so selection and navigation state carry over between layouts.
     */
    @Override
    public Controller getController(Layout layout) {
        return new CompositeController(selectionController, navigationController);
    }

    /**
     * Grid to single gives CollectionToSingleLayout and single to grid gives
     * SingleLayoutToCollection; any other pair with a single layout on either side, such as single
     * to single, falls to CollectionAndSingleLayout. A pair with no single layout gets
     * NoOpTransition, the only choice given the renderer and both layouts.
     */
    @Override
    public NavigationTransition getNavTransition(GfxRenderer gfxRenderer, Layout from, Layout to) {
        if (to.getType() == LayoutType.SINGLE && from.getType() == LayoutType.GRID) {
            return new CollectionToSingleLayout();
        } else if (from.getType() == LayoutType.SINGLE && to.getType() == LayoutType.GRID) {
            return new SingleLayoutToCollection();
        } else if (from.getType() == LayoutType.SINGLE || to.getType() == LayoutType.SINGLE) {
            return new CollectionAndSingleLayout();
        }
        return new NoOpTransition(gfxRenderer, from, to);
    }

    @Override
    public Layout getZoomLayout(SingleLayout singleLayout, HitTestResult currentView) {
        return new ZoomLayout(singleLayout, currentView);
    }

    @Override
    public float getTopOffset(boolean showSoftkeys) {
        return 0;
    }

    /**
     * A new grid on every call, so no scroll position or other layout state is shared between
     * calls.
     */
    @Override
    public Layout getLayout() {
        GridLayout grid = new GridLayout();
        grid.setScrollDirection(ScrollDirection.VERTICAL);
        grid.setThumbnailsPerRow(3);
        return grid;
    }

    @Override
    public Layout getSingleLayout() {
        return new SingleLayout();
    }

    @Override
    public boolean hasSingleLayout() {
        return true;
    }

    @Override
    public OverlayFactory getOverlayFactory(ViewDescriptor viewDescriptor) {
        return overlayFactory;
    }

    /**
     * A new divider texture factory on the activity for each call.
     */
    @Override
    public DividerTextureFactory getDividerTextureFactory() {
        return new DividerTextureFactory(activity);
    }

    @Override
    public boolean isShadowEnabled(LayoutType layoutType) {
        return false;
    }

    @Override
    public float getWhisperPlayPanelHeight() {
        return 0;
    }
}
