/*
 * Shows one image named by the intent's data URI as a local photo. init turns the URI into a file
 * path, copying content URIs into the app's files directory first. It wraps that path in a
 * one-element list and puts the state manager into external preview mode at index 0. resetState
 * replays that list. With exitOnPause true and serializeOnPause false, the preview is not kept
 * across pauses.
 */
package com.amazon.photos.display.configuration;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.controller.AbstractController;
import com.amazon.photos.display.controller.SingleViewController;
import com.amazon.photos.display.controller.ZoomViewController;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.local.LocalPhoto;
import com.amazon.photos.model.Photo;
import com.amazon.photos.utils.ExifUtils;
import com.amazon.photos.utils.IOUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Configuration for the Client in external-preview mode, showing a single image from the intent data.
 */

public class Preview extends StandardConfiguration {

    private static final String TAG = "Preview";

    /**
     * Set by init and read by resetState and getCustomDataSet; null before init.
     */
    List<Photo> photos;

    public Preview(final Activity activity, final StateManager stateManager, final ContextMenu contextMenu) {
        super();
        this.stateManager = stateManager;
        intent = activity.getIntent();
        context = activity.getApplicationContext();
        title = activity.getResources().getString(R.string.adrive_photosclient_fire_breadcrumb_app_name);
        final Map<ViewMode, AbstractController> controllers = new HashMap<ViewMode, AbstractController>();
        stateManager.initStateManager(controllers);

        // Controllers
        controllers.put(ViewMode.SINGLE_VIEW, new SingleViewController(stateManager, contextMenu));
        controllers.put(ViewMode.ZOOM_VIEW, new ZoomViewController(stateManager));
        softKeyButtons.put(1000, -1);
    }


    @Override
    public void init() {
        // intent and context were captured in the constructor.
        photos = createLocalPhotosFromIntentData(context, intent.getData(), intent.getType());
        stateManager.externalPreviewMode(photos, 0);
    }

    @Override
    public boolean singleDataSource() {
        return true;
    }

    @Override
    public boolean hasBreadcrumbBar() {
        return false;
    }

    @NonNull
    private List<Photo> createLocalPhotosFromIntentData(final Context activity, @NonNull final Uri uri, @CheckForNull final String mimeType) {
        // Non-content schemes use the URI's path directly as the file location.
        String path = uri.getPath();
        // The thread's CPU time in milliseconds becomes both the copied file's name and the photo
        // id.
        final long id = SystemClock.currentThreadTimeMillis();

        // content URIs are copied to a local file first
        if (uri.getScheme().equals("content")) {
            try {
                // The extension is the MIME subtype, e.g. id 1234 with "image/jpeg" gives
                // "1234.jpeg". A null type or one without "/" falls back to png.
                String ext = "png";
                if (mimeType != null) {
                    final String[] parts = mimeType.split("/");
                    if (parts.length > 1) {
                        ext = parts[1];
                    }
                }

                final File destinationFile = new File(activity.getFilesDir(), id + "." + ext);
                // Once the copy succeeds, path points at it. If opening or copying throws, the
                // exception is logged and path keeps the URI's own path.
                IOUtils.storeFile(activity.getContentResolver().openInputStream(uri), destinationFile);
                path = destinationFile.getAbsolutePath();
            } catch (final FileNotFoundException e) {
                Log.ex(TAG, "VIEW: ", e);
            } catch (final IOException e) {
                Log.ex(TAG, "VIEW: ", e);
            }

        }

        // Orientation comes from the EXIF data at the final path. Width and height are passed as
        // 0.
        final int orientation = ExifUtils.getOrientation(path);
        final Photo photo = new LocalPhoto(id, 0, 0, orientation, path);
        final List<Photo> photoList = new ArrayList<Photo>();
        photoList.add(photo);
        return photoList;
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
        // Index 0 always, since the list has a single photo.
        stateManager.externalPreviewMode(photos, 0);
    }

    @Override
    public boolean hasCustomDataSet() {
        return true;
    }

    @Override
    public List<Photo> getCustomDataSet() {
        return photos;
    }

    @Override
    public boolean hasBanner() {
        return false;
    }



    @Override
    public boolean hasSplashScreen() {
        return false;
    }


    @Override
    public boolean hasShareEditBar() {
        return false;
    }


    @Override
    public boolean hasBreadcrumbTap() {
        return false;
    }


    @Override
    public boolean hasCustomActivityIndicatorTextColor() {
        return false;
    }

    @Override
    public int getCustomActivityIndicatorTextColor() {
        return 0; // Dummy value; no custom color is used
    }

    @Override
    public void exitOnTwoFingerTap() {

    }

    @Override
    public boolean checkAppNameWidth() {
        return false;
    }


    @Override
    public boolean hasImageResizer() {
        return true;
    }

    @Override
    public boolean overridesAllLoaded() {
        return false;
    }

    @Override
    public boolean hasContextMenu() {
        return false;
    }


}
