/*
 * Looks beside a video file for a caption file with the same base name, trying each
 * SubtitleFormat's extension in declared order. The first one found is added to the
 * GalleryVideoView as a subtitle track, tagged with the device's default language.
 */
package com.amazon.gallery.framework.gallery.video.captioning;

import android.content.Context;
import android.media.MediaFormat;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.gallery.video.GalleryVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Finds a video's captions, a file beside the video with the same name and a caption format's
 * extension, and hands them to the video view.
 */
public class GalleryCaptioningManager {
    private static final String TAG = GalleryCaptioningManager.class.getName();

    protected final Context context;

    public GalleryCaptioningManager(Context context) {
        this.context = context;
    }

    /**
     * Adds the captions of the video at the path to the view; a video without captions is left as
     * it is.
     */
    public void setSubtitleSource(GalleryVideoView videoView, String videoPath) {
        if (videoPath == null) {
            return;
        }
        final int dot = videoPath.lastIndexOf('.');
        // The extension is stripped only when the last dot comes after the last slash. For
        // example, /sdcard/clip.mp4 becomes /sdcard/clip, while /a.b/clip stays whole.
        final String basePath = dot > videoPath.lastIndexOf('/') ? videoPath.substring(0, dot) : videoPath;
        for (SubtitleFormat format : SubtitleFormat.values()) {
            final File captions = new File(basePath + format.getExtension());
            if (captions.isFile()) {
                try {
                    videoView.addSubtitleSource(new FileInputStream(captions),
                            MediaFormat.createSubtitleFormat(format.getMimeType(), Locale.getDefault().getLanguage()));
                } catch (FileNotFoundException e) {
                    GLogger.wx(TAG, "Captions can't be read", e);
                }
                // The search ends at the first caption file that exists, even one that could not
                // be opened, so later formats are never tried.
                return;
            }
        }
    }
}
