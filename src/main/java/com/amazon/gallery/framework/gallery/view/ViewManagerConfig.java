/*
 * Supplies what the view manager needs for each view: controllers per layout, transitions between
 * layouts, the main, single and zoom layouts, overlay and divider texture factories, shadow
 * settings and top offset and panel sizes.
 */
package com.amazon.gallery.framework.gallery.view;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.single.SingleLayout;
import com.amazon.gallery.framework.gallery.DividerTextureFactory;
import com.amazon.gallery.framework.gallery.OverlayFactory;
import com.amazon.gallery.framework.gallery.view.transitions.NavigationTransition;

public interface ViewManagerConfig {
    Controller getController(Layout layout);

    NavigationTransition getNavTransition(GfxRenderer gfxRenderer, Layout from, Layout to);

    /**
     * @return the zoom {@link Layout} for the {@link SingleLayout}
     */
    Layout getZoomLayout(SingleLayout singleLayout, HitTestResult currentView);

    /**
     * The offset depends on whether soft keys are shown, so callers pass that state in.
     */
    float getTopOffset(boolean showSoftkeys);

    Layout getLayout();

    Layout getSingleLayout();

    boolean hasSingleLayout();

    OverlayFactory getOverlayFactory(ViewDescriptor viewDescriptor);

    DividerTextureFactory getDividerTextureFactory();

    boolean isShadowEnabled(LayoutType layoutType);

    float getWhisperPlayPanelHeight();
}
