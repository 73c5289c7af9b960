/*
 * Displays up to twelve remote photos passed in as parallel intent arrays of URLs, widths and
 * heights. It implements AbstractConfiguration directly and keeps its own title, colour and
 * soft-key state. init caps each photo's longer side at MAX_DIMEN and builds HttpPhoto objects. It
 * reads the title, background colour and start index, then enters external preview mode.
 * resetState and getCustomDataSet reuse the list and index that init stored, so init must run
 * first.
 */
package com.amazon.photos.display.configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.photos.R;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.controller.AbstractController;
import com.amazon.photos.display.controller.SingleViewController;
import com.amazon.photos.display.controller.ZoomViewController;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.model.Photo;
import com.amazon.photos.service.http.HttpPhoto;
import com.amazon.photos.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Gallery implements AbstractConfiguration {

    private static final String TAG = "Gallery";
    /**
     * Intent entries past the twelfth are ignored.
     */
    private static final int MAX_PHOTOS_NUM = 12;
    /**
     * A float, so the ratio and scaled-side divisions in init are done in floating point rather
     * than integer arithmetic.
     */
    private static float MAX_DIMEN = 2048;
    private final Activity activity;
    private final Map<Integer, Integer> softKeyButtons = new LinkedHashMap<Integer, Integer>();
    /**
     * Opaque white until init copies a "color" extra into it. getBackgroundRGBA hands out this
     * same array.
     */
    private final float[] rgba = {1.0f, 1.0f, 1.0f, 1.0f};
    private final StateManager stateManager;
    /**
     * index and photos are set only by init and replayed by resetState.
     */
    private int index;
    private List<Photo> photos;
    private String title;


    public Gallery(Activity activity, StateManager stateManager, ContextMenu contextMenu) {
        this.activity = activity;
        this.stateManager = stateManager;
        title = activity.getResources().getString(R.string.adrive_photosclient_fire_breadcrumb_app_name);
        final Map<ViewMode, AbstractController> controllers = new HashMap<ViewMode, AbstractController>();
        stateManager.initStateManager(controllers);

        // Controllers
        controllers.put(ViewMode.SINGLE_VIEW, new SingleViewController(stateManager, contextMenu));
        controllers.put(ViewMode.ZOOM_VIEW, new ZoomViewController(stateManager));
        // Only key 1000 is registered, so this mode has a single soft-key entry.
        softKeyButtons.put(1000, -1);
    }

    @Override
    public void init() {
        final Intent i = activity.getIntent();
        Bundle b = i.getExtras();
        photos = new ArrayList<Photo>();
        String[] urls = b.getStringArray("urls");
        // The loop count comes from urls alone. widths and heights are read at the same positions,
        // so they need at least len entries.
        int len = urls.length;
        if (len > MAX_PHOTOS_NUM) {
            len = MAX_PHOTOS_NUM;
        }
        int[] widths = b.getIntArray("widths");
        int[] heights = b.getIntArray("heights");
        for (int t = 0; t < len; t++) {
            // Example: w=3000, h=4000 takes the height branch. ratio = 4000/2048 = 1.953125 and
            // the new width is 3000/1.953125 = 1536, giving 1536x2048. A square photo also takes
            // the height branch. A side exactly 2048 still enters, keeping its size but getting a
            // rewritten URL.
            if (heights[t] >= MAX_DIMEN || widths[t] >= MAX_DIMEN) {
                if (heights[t] >= widths[t]) {
                    Log.d(TAG, t + "'s height too big w:h - " + widths[t] + ":" + heights[t]);
                    float ratio = heights[t] / MAX_DIMEN;
                    float newWidth = widths[t] /ratio;
                    heights[t] = (int) MAX_DIMEN;
                    // The cast truncates the scaled side toward zero.
                    widths[t] = (int) newWidth;
                } else  {
                    Log.d(TAG, t + "'s width too big w:h - " + widths[t] + ":" + heights[t]);
                    float ratio = widths[t] / MAX_DIMEN;
                    float newHeight = heights[t] /ratio;
                    widths[t] = (int) MAX_DIMEN;
                    heights[t] = (int) newHeight;
                }
                Log.d(TAG, t + "'s new w:h - " + widths[t] + ":" + heights[t]);
                    // Only oversized photos get a URL from ImageUtils.getImageUrl with the 2048
                    // limit; the others keep their original URL.
                    urls[t] = ImageUtils.getImageUrl(urls[t], (int)MAX_DIMEN);
            }
            // The URL's hash is the photo id. List order follows the intent arrays, which is what
            // index refers to.
            photos.add(new HttpPhoto(urls[t],
                                        urls[t].hashCode(),
                                        heights[t],
                                        widths[t],
                                        activity));
        }
        title = b.getString("title");
        if (title == null) {
            title = activity.getResources().getString(R.string.adrive_photosclient_fire_breadcrumb_preview_gallery_default_app_name);
        }
        // Only the first four elements are copied, in place, into rgba.
        float[] color = b.getFloatArray("color");
        if (color != null) {
            rgba[0] =  color[0];
            rgba[1] =  color[1];
            rgba[2] =  color[2];
            rgba[3] =  color[3];
        }
        // Bundle.getInt returns 0 when "index" is missing, so the preview then opens on the first
        // photo.
        index = b.getInt("index");
        stateManager.externalPreviewMode(photos, index);
    }

    @Override
    public boolean singleDataSource() {
        return true;
    }


    @Override
    public boolean hasBanner() {
        return false;
    }


    @Override
    public boolean hasShareEditBar() {
        return false;
    }

    @Override
    public boolean hasBreadcrumbBar() {
        return true;
    }


    @Override
    public boolean hasSplashScreen() {
        return false;
    }




    @Override
    public boolean hasActivityIndicator() {
        return true;
    }

    @Override
    public boolean serializeOnPause() {
        return false;
    }

    @Override
    public boolean exitOnPause() {
        return true;
    }

    @Override
    public void resetState(boolean blocking) {
        if (null == stateManager) {
            throw new IllegalStateException("Must Initialize Configuration Before Calling This Method");
        }
        // Replays the stored list and index, so a reset returns to the photo the intent selected.
        stateManager.externalPreviewMode(photos, index);
    }

    @Override
    public boolean hasCustomDataSet() {
        return true;
    }

    @Override
    public List<Photo> getCustomDataSet() {
        // The live list built by init is returned; it is null until init runs.
        return photos;
    }

    @Override
    public Map<Integer, Integer> getSoftKeyButtons() {
        return softKeyButtons;
    }

    @Override
    public boolean hasContextMenu() {
        return false;
    }

    @Override
    public String getBreadcrumbTitle() {
        return title;

    }

    @Override
    public boolean showBreadcrumbIndex(final ViewMode viewMode) {
        return true;
    }

    @Override
    public float[] getBackgroundRGBA() {
        return rgba;
    }

    @Override
    public boolean hasBreadcrumbAlbumName() {
        return false;
    }

    @Override
    public boolean hasCloudDeviceToggle() {
        return false;
    }

    @Override
    public boolean hasBreadcrumbTap() {
        return false;
    }

    @Override
    public boolean hasCustomActivityIndicatorTextColor() {
        return true;
    }

    @Override
    public int getCustomActivityIndicatorTextColor() {
        // The colour is resolved through the base context's resources and goes with
        // hasCustomActivityIndicatorTextColor returning true.
        return activity.getBaseContext().getResources().getColor(android.R.color.black);
    }

    @Override
    public void exitOnTwoFingerTap() {

    }

    @Override
    public boolean checkAppNameWidth() {
        return true;
    }

    @Override
    public boolean hasImageResizer() {
        return false;
    }

    @Override
    public boolean overridesAllLoaded() {
        // This is the only configuration here returning true.
        return true;
    }



}
