/*
 * The contract the photo view queries for its setup. init picks the starting state, and the
 * boolean has methods switch chrome and behaviours on or off. A few getters supply the title,
 * colours, soft keys and a custom photo list. StandardConfiguration gives the full-featured
 * answers, which Main and Resume keep while choosing their own start.
 */
package com.amazon.photos.display.configuration;

import com.amazon.photos.display.ViewMode;
import com.amazon.photos.model.Photo;

import java.util.List;
import java.util.Map;

/**
 * How the photo view is set up for the way it was started (normal, picker, preview, carousel,
 * gallery, retail demo): its controllers, its first state, the chrome it shows and how it behaves.
 */
public interface AbstractConfiguration {

    /** Sets the state manager's first state. */
    void init();

    /** Whether the view shows one data source only, so the data source can't be switched. */
    boolean singleDataSource();

    /**
     * StandardConfiguration answers true for this and for the other chrome flags that follow.
     */
    boolean hasBanner();

    boolean hasShareEditBar();

    boolean hasBreadcrumbBar();

    boolean hasSplashScreen();

    boolean hasActivityIndicator();

    /** Whether the state is saved when the activity pauses. */
    boolean serializeOnPause();

    /** Whether the activity finishes when it pauses. */
    boolean exitOnPause();

    /** Goes back to the first state, waiting for its content when blocking. */
    void resetState(boolean blocking);

    /** Whether the view shows the photos of {@link #getCustomDataSet()} rather than the albums. */
    boolean hasCustomDataSet();

    /**
     * StandardConfiguration answers with an empty list.
     */
    List<Photo> getCustomDataSet();

    /** The soft keys to show: key code to icon resource, or -1 for the stock icon. */
    Map<Integer, Integer> getSoftKeyButtons();

    /** Whether a long tap opens the context menu of an item. */
    boolean hasContextMenu();

    /**
     * StandardConfiguration returns its title field, which is null unless a subclass sets it.
     */
    String getBreadcrumbTitle();

    /** Whether the breadcrumb bar shows the index of the focused photo in the view mode. */
    boolean showBreadcrumbIndex(ViewMode viewMode);

    /** The clear colour of the GL view. */
    float[] getBackgroundRGBA();

    boolean hasBreadcrumbAlbumName();

    boolean hasCloudDeviceToggle();

    /** Whether tapping the breadcrumbs navigates. */
    boolean hasBreadcrumbTap();

    boolean hasCustomActivityIndicatorTextColor();

    /**
     * StandardConfiguration implements neither this nor hasCustomActivityIndicatorTextColor, so
     * each subclass decides both.
     */
    int getCustomActivityIndicatorTextColor();

    /** Called on a two-finger tap. */
    void exitOnTwoFingerTap();

    /** Whether the app name's width is limited so the photo index fits beside it. */
    boolean checkAppNameWidth();

    /** Whether photo files are resized into the cache as they load. */
    boolean hasImageResizer();

    /** Whether a loaded focused photo hides the activity indicator while others still load. */
    boolean overridesAllLoaded();
}
