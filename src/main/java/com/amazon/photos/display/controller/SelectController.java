/*
 * Handles a tap in a picker. The tapped photo is loaded at the requested or native size on a new
 * worker thread, then copied to shared storage. The resulting uri is posted back to the host on
 * the main thread. A volatile picking flag lets one pick run at a time: it is set before the
 * thread starts and cleared in the main-thread callback just before the host hears the result.
 */
package com.amazon.photos.display.controller;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.display.Selectable;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.ContentManager;
import com.amazon.photos.provider.SharedImageStore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

/**
 * The controller of a picker's album view: a tap picks the photo. Its file is loaded, copied to
 * the shared pictures directory (at the requested size, when one was asked for) and its uri
 * handed to the host, which returns it to the app that asked.
 */
public class SelectController extends AbstractController {

    private static final String TAG = "SelectController";

    private final int requestedWidth;
    private final int requestedHeight;
    @CheckForNull
    private final String type;
    @NonNull
    private final Selectable selectable;
    /**
     * Bound to the main looper, so the host's onPhotoLoaded runs on the UI thread whichever thread
     * finished the pick.
     */
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, so each tap reads the latest value whichever thread wrote it; taps arriving while
     * a pick runs are ignored.
     */
    private volatile boolean picking;

    /**
     * @param requestedWidth the width asked for, or -1 for the photo's own
     * @param requestedHeight the height asked for, or -1 for the photo's own
     * @param type the content type asked for
     */
    public SelectController(@NonNull final StateManager stateManager, final int requestedWidth, final int requestedHeight,
            @CheckForNull final String type, @NonNull final Selectable selectable) {
        super(stateManager);
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        this.type = type;
        this.selectable = selectable;
    }

    @Override
    public void onTap(final float x, final float y) {
        final HitTestResult<GLDrawable> hit = stateManager.hitTest(x, y);
        // Besides a pick already running, misses, drawables without metadata and anything that is
        // not a Photo are ignored.
        if (picking || hit == null || !hit.drawable.hasMetadata() || !(hit.drawable.getMetadata() instanceof Photo)) {
            return;
        }
        picking = true;
        final Photo photo = (Photo) hit.drawable.getMetadata();
        // The host hears of the pick before loading starts; onPhotoLoaded follows later with the
        // uri or null.
        selectable.onPhotoSelected();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri uri = pick(photo);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread right before the result is delivered, so a
                        // new pick becomes possible only once this one has finished.
                        picking = false;
                        selectable.onPhotoLoaded(uri);
                    }
                });
            }
        }, TAG).start();
    }

    @CheckForNull
    private Uri pick(@NonNull final Photo photo) {
        // A request of zero or less falls back to the photo's own size. For a 4000 by 3000 photo,
        // -1 by -1 loads 4000 by 3000, while 640 by -1 loads 640 by 3000.
        final int width = requestedWidth > 0 ? requestedWidth : photo.getWidth();
        final int height = requestedHeight > 0 ? requestedHeight : photo.getHeight();
        try {
            final File file = GlobalScope.getInstance().createContentManager().loadImageFile(photo, width, height,
                    ContentManager.Priority.HIGHEST);
            if (file == null) {
                return null;
            }
            // The store receives the raw requested sizes, -1 included, and the content type parsed
            // from the possibly null type string.
            return GlobalScope.getInstance().createSharedImageStore().getExternalSharedFile(file,
                    SharedImageStore.ContentType.parse(type), photo.getName(), requestedWidth, requestedHeight);
        } catch (final BitmapHelper.TrackedBitmapOutOfMemory | RuntimeException e) {
            // Out-of-memory and runtime failures are logged and become a null uri, which the host
            // receives just like a failed load.
            Log.wx(TAG, "Can't pick " + photo.getId(), e);
            return null;
        }
    }
}
