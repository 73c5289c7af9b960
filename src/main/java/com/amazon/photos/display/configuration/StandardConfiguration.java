/*
 * Supplies the full photo view's defaults as fixed answers. init, the activity indicator colour,
 * the two-finger tap, the app name width, the image resizer and the loaded override are left to
 * subclasses. The protected fields are not assigned here. A subclass must set stateManager before
 * resetState runs, and getBreadcrumbTitle returns null until title is set.
 */
package com.amazon.photos.display.configuration;

import android.content.Context;
import android.content.Intent;

import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.model.Photo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The full photo view: both data sources, all the chrome, state saved on pause; subclasses
 * change what differs.
 */
public abstract class StandardConfiguration implements AbstractConfiguration {

    /** The clear colour of the GL view, a dark grey. */
    private static final float[] BACKGROUND_RGBA = {0.18f, 0.18f, 0.18f, 1.0f};

    protected StateManager stateManager;
    protected Intent intent;
    protected Context context;
    protected String title;
    /**
     * A LinkedHashMap, so soft keys come back in the order they were added. It stays empty unless
     * a subclass fills it.
     */
    protected final Map<Integer, Integer> softKeyButtons = new LinkedHashMap<Integer, Integer>();

    @Override
    public boolean singleDataSource() {
        return false;
    }

    @Override
    public boolean hasBanner() {
        return true;
    }

    @Override
    public boolean hasShareEditBar() {
        return true;
    }

    @Override
    public boolean hasBreadcrumbBar() {
        return true;
    }

    @Override
    public boolean hasSplashScreen() {
        return true;
    }

    @Override
    public boolean hasActivityIndicator() {
        return true;
    }

    @Override
    public boolean serializeOnPause() {
        return true;
    }

    @Override
    public boolean exitOnPause() {
        return false;
    }

    @Override
    public void resetState(final boolean blocking) {
        // Restarts on the data source currently shown rather than a fixed one, so a reset never
        // switches sources.
        stateManager.setInitialState(stateManager.getDataSource(), blocking);
    }

    @Override
    public boolean hasCustomDataSet() {
        return false;
    }

    @Override
    public List<Photo> getCustomDataSet() {
        // An immutable empty list, consistent with hasCustomDataSet returning false.
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, Integer> getSoftKeyButtons() {
        // Returns the live map rather than a copy, so later additions show through to callers.
        return softKeyButtons;
    }

    @Override
    public boolean hasContextMenu() {
        return true;
    }

    @Override
    public String getBreadcrumbTitle() {
        return title;
    }

    @Override
    public boolean showBreadcrumbIndex(final ViewMode viewMode) {
        // The index is shown only where one photo fills the view; every other mode gives false.
        return viewMode == ViewMode.SINGLE_VIEW || viewMode == ViewMode.ZOOM_VIEW;
    }

    @Override
    public float[] getBackgroundRGBA() {
        return BACKGROUND_RGBA;
    }

    @Override
    public boolean hasBreadcrumbAlbumName() {
        return true;
    }

    @Override
    public boolean hasCloudDeviceToggle() {
        return true;
    }

    @Override
    public boolean hasBreadcrumbTap() {
        return true;
    }
}
