/*
 * Renders album images for the launcher on one background thread. runTask queues a task once per
 * output file. execute loads the cover, then compose draws the frame, the cropped photo, an
 * optional play mark and an optional text band, and write stores the result atomically before the
 * client is notified. A cover that cannot be loaded is retried after a delay while retries remain.
 * The output file stays in the queued set until the task finishes or gives up.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.image.BitmapDecoder;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.thread.NamedThreadFactory;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Makes the launcher's images of albums on a thread of its own. Each task draws its picture frame,
 * the cover photo cropped into the frame's window, a play mark on a video cover and the text on a
 * dark band, writes the image to its file, then tells the task's client that the album's images
 * changed. A cover that can't be loaded yet, such as a cloud photo while the network is down, is
 * tried again later while the task has retries left.
 */
public class CMSAsyncTaskRunner {

    private static final String TAG = CMSAsyncTaskRunner.class.getName();

    /**
     * Wait between attempts for a cover that is not yet available. A task with retriesLeft of 2
     * makes at most three attempts across 60 seconds.
     */
    private static final long RETRY_DELAY_SECONDS = 30;

    private final Context context;
    private final MediaItemDao mediaItemDao;
    private final DiskStore diskStore;
    private final NetworkStore networkStore;

    /**
     * A single thread runs every task and every retry in order, so images are never composed or
     * written concurrently by this runner.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory(CMSAsyncTaskRunner.class.getSimpleName()));

    /**
     * The files whose task is queued, so that a file is made once at a time.
     */
    private final Set<File> queued = Collections.synchronizedSet(new HashSet<File>());

    public CMSAsyncTaskRunner(Context context, MediaItemDao mediaItemDao, DiskStore diskStore,
                              NetworkStore networkStore) {
        this.context = context;
        this.mediaItemDao = mediaItemDao;
        this.diskStore = diskStore;
        this.networkStore = networkStore;
    }

    /**
     * The file the task writes: the album's id in the task's folder, with the task's postfix.
     */
    static File getFile(CMSAsyncTaskData data) {
        // Slashes in the id become underscores, so an id with a parent part stays in the folder.
        // For example, "abc/def" with "_full.png" becomes "abc_def_full.png".
        return new File(data.folderPath, data.albumId.toString().replace('/', '_') + data.filePostfix);
    }

    /**
     * Queues the task unless its file is already queued.
     */
    public final void runTask(final CMSAsyncTaskData data) {
        // add returns false when the file is already queued, so a second request for the same file
        // is dropped while the first one, including its retries, is still pending.
        if (queued.add(getFile(data))) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    execute(data);
                }
            });
        }
    }

    private void execute(final CMSAsyncTaskData data) {
        final File file = getFile(data);
        try {
            final MediaItem cover = mediaItemDao.getItemById(data.photoId);
            final Bitmap photo = cover == null ? null
                    : loadCover(cover, data.imageDestinationRect.width(), data.imageDestinationRect.height());
            // A missing media item and a cover that could not be loaded are handled alike: the
            // task is retried, or given up with a warning.
            if (photo == null) {
                if (data.retriesLeft > 0) {
                    // The retry works on a copy with one fewer retry, which leaves the caller's
                    // task object unchanged.
                    final CMSAsyncTaskData retry = new CMSAsyncTaskData();
                    retry.setProperties(data);
                    retry.retriesLeft--;
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            execute(retry);
                        }
                    }, RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
                    // Returns before the file is removed from the queued set, so the file stays
                    // reserved until the retry finishes.
                    return;
                }
                GLogger.w(TAG, "No cover %s for the images of %s", data.photoId, data.albumId);
            } else if (write(compose(data, photo, cover.getType() == MediaType.VIDEO), data, file)) {
                data.cmsClient.notifyThumbnailUpdated(data.albumId);
            }
        } catch (RuntimeException e) {
            GLogger.ex(TAG, "Can't make " + file, e);
        }
        // Reached on success, on giving up and after a RuntimeException, which lets the file be
        // queued again.
        queued.remove(file);
    }

    /**
     * The cover at about the size: a device item from its file, a cloud item from the disk store,
     * downloaded into it when missing. Null if it can't be had.
     */
    private Bitmap loadCover(MediaItem cover, int width, int height) {
        // Only local items that have a path are read from the device. Anything else is treated as
        // a cloud item.
        if (cover.hasProperty(CommonMediaProperty.LOCAL) && cover.getLocalPath() != null) {
            if (cover.getType() == MediaType.VIDEO) {
                // Video thumbnails come at the platform's fixed mini size; the requested width and
                // height are not used for them.
                return ThumbnailUtils.createVideoThumbnail(cover.getLocalPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            }
            return BitmapDecoder.loadBitmapFromFile(cover.getLocalPath(), width, height, cover.getOrientation());
        }
        List<Asset> assets = diskStore.getAssets(cover);
        // The download blocks the runner's thread. The asset list is read again only when the
        // download reports success.
        if (assets.isEmpty() && networkStore.loadContentSynchronously(cover, width, height, ScaleMode.SCALE_TO_FILL,
                Asset.AssetType.JPG)) {
            assets = diskStore.getAssets(cover);
        }
        // Uses the last asset the disk store lists for the item, with orientation 0 because cloud
        // assets get no rotation here.
        return assets.isEmpty() ? null
                : BitmapDecoder.loadBitmapFromFile(assets.get(assets.size() - 1).getAsset().getPath(), width, height, 0);
    }

    /**
     * The task's image: its frame, the photo (when given) cropped to fill the frame's window, and
     * the text (when given).
     */
    final Bitmap compose(CMSAsyncTaskData data, Bitmap photo, boolean isVideo) {
        final Bitmap image = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(image);
        final Drawable frame = context.getResources().getDrawable(data.pictureFrameResId, null);
        frame.setBounds(0, 0, data.width, data.height);
        frame.draw(canvas);

        final Rect window = data.imageDestinationRect;
        if (photo != null) {
            // Keeps the middle of the photo that has the window's proportions.
            final Rect source;
            // Compares aspect ratios by cross-multiplying in long arithmetic to avoid int
            // overflow. A photo wider than the window loses its sides, otherwise it loses top and
            // bottom. For example, a 400x300 photo in a 200x200 window gives a width of
            // 300*200/200 = 300 and a source rect of (50,0,350,300).
            if ((long) photo.getWidth() * window.height() > (long) photo.getHeight() * window.width()) {
                final int width = photo.getHeight() * window.width() / window.height();
                source = new Rect((photo.getWidth() - width) / 2, 0, (photo.getWidth() + width) / 2, photo.getHeight());
            } else {
                final int height = photo.getWidth() * window.height() / window.width();
                source = new Rect(0, (photo.getHeight() - height) / 2, photo.getWidth(), (photo.getHeight() + height) / 2);
            }
            canvas.drawBitmap(photo, source, window, new Paint(Paint.FILTER_BITMAP_FLAG));
            if (isVideo && !data.hideVideoIcon) {
                // The play mark is a right-pointing triangle a quarter of the window's shorter
                // side, centred in the window. For a 200x160 window, size is 40 and the corners
                // sit 20 pixels from the centre.
                final int size = Math.min(window.width(), window.height()) / 4;
                final Path play = new Path();
                play.moveTo(window.centerX() - size / 2, window.centerY() - size / 2);
                play.lineTo(window.centerX() + size / 2, window.centerY());
                play.lineTo(window.centerX() - size / 2, window.centerY() + size / 2);
                play.close();
                final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                playPaint.setColor(Color.WHITE);
                canvas.drawPath(play, playPaint);
            }
        }

        if (data.text != null) {
            final Paint band = new Paint();
            // An alpha of 178 out of 255 gives a dark band that is mostly opaque.
            band.setARGB(178, 0, 0, 0);
            canvas.drawRect(data.textBgRect, band);
            final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(data.textSize);
            final CharSequence text = TextUtils.ellipsize(data.text, textPaint, data.textRect.width(),
                    TextUtils.TruncateAt.END);
            // The baseline is lifted by the paint's descent so that descenders stay inside
            // textRect. The text was already cut with an ellipsis to fit textRect's width.
            canvas.drawText(text, 0, text.length(), data.textRect.left, data.textRect.bottom - textPaint.descent(),
                    textPaint);
        }
        return image;
    }

    /**
     * Writes the image to the file, whole or not at all, readable by the launcher.
     */
    final boolean write(Bitmap image, CMSAsyncTaskData data, File file) {
        file.getParentFile().mkdirs();
        // The image goes to a sibling temp file first and is then renamed, so a reader never sees
        // a half-written image under the final name.
        final File temp = new File(file.getPath() + ".tmp");
        try {
            final OutputStream out = new FileOutputStream(temp);
            try {
                image.compress(data.compressFormat, data.compressQuality, out);
            } finally {
                out.close();
            }
            // Readable by every user, since the image is read by another app.
            temp.setReadable(true, false);
            return temp.renameTo(file);
        } catch (IOException e) {
            GLogger.ex(TAG, "Can't write " + file, e);
            temp.delete();
            return false;
        } finally {
            // The bitmap is recycled whatever the outcome, so callers must not use it after
            // writing.
            image.recycle();
        }
    }
}
