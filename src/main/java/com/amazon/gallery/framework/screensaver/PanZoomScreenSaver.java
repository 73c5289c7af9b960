/*
 * Runs a slideshow in which each slide slowly pans and zooms while the dissolve behaviour
 * inherited from DissolveScreenSaver fades between slides. A slide gets its pan/zoom when it is
 * first shown (startAnimation) or just before it fades in (startTransition). Each pan/zoom picks a
 * random start and end scale and a random start and end centre, and runs for six seconds longer
 * than the slide cycle. PanZoomImageAnim objects are kept in a pool that grows when needed and
 * reuses stopped anims. Pause, resume, stop and resize are passed on to every anim in the pool.
 */
package com.amazon.gallery.framework.screensaver;

import android.graphics.RectF;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.PanZoomAnim;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.ImageDrawable;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.anim.PanZoomImageAnim;
import com.amazon.gallery.framework.gallery.gfx.materials.Blur4Material;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.screensaver.preference.SlideSpeed;

import java.util.ArrayList;
import java.util.List;

public class PanZoomScreenSaver extends DissolveScreenSaver {
    private static final String TAG = PanZoomScreenSaver.class.getName();

    private static float MIN_ZOOM = 1.5f;
    private static float MAX_ZOOM = 2f;
    private static float MIN_ZOOM_THRESHOLD = 1.77f;
    private static float SCALE_RANGE_LIMIT = 0.4f;
    /**
     * Scratch buffers that setAnimationData overwrites on each call before handing them to
     * setData; only indexes 0 and 1 are written here.
     */
    private float[] startPos = new float[] { 0.0f, 0.0f, 0.0f };
    private float[] endPos = new float[] { 0.0f, 0.0f, 0.0f };
    private RectF originalImageRect = new RectF();
    private RectF startImageRect = new RectF();
    private RectF endImageRect = new RectF();
    /**
     * Pool of anims: an entry is reused once isStopped() is true, and a new one is added only when
     * every entry is still busy.
     */
    private List<PanZoomImageAnim> panZoomAnims = new ArrayList<PanZoomImageAnim>(3);

    @Override
    public final void setup(RectF rectF) {
        super.setup(rectF);

        // After the client area changes, each running anim on a MediaItemDrawable is refitted and
        // gets fresh start/end data for the new clientArea, keeping its old duration.
        for (final PanZoomImageAnim panZoomAnim : panZoomAnims) {
            if (panZoomAnim.isRunning()) {
                final AbstractDrawable imageDrawable = panZoomAnim.getImageDrawable();
                if (imageDrawable instanceof MediaItemDrawable) {
                    scaleMediaItemToFit((MediaItemDrawable) imageDrawable, clientArea);
                    setAnimationData(panZoomAnim, (MediaItemDrawable) imageDrawable, panZoomAnim.getDuration());
                }
            }
        }
    }

    private void stopPanZoomAnims() {
        for (int i = 0, size = panZoomAnims.size(); i < size; i++) {
            PanZoomAnim panZoomAnim = panZoomAnims.get(i);
            if (!panZoomAnim.isStopped()) {
                panZoomAnim.stop();
            }
        }
    }

    @Override
    protected final void startAnimation() {
        // animate the current slide
        startRandomPanZoom(currentDrawables[0]);
    }

    @Override
    public final void onStop() {
        super.onStop();
        stopPanZoomAnims();
    }

    /**
     * Starts panning/zooming on the slide that is about to transition,
     * then starts the fading transition.
     */
    @Override
    protected final void startTransition() {
        // Started before the fade so the incoming slide is already moving as it becomes visible.
        startRandomPanZoom(currentDrawables[1]);
        super.startTransition();
    }

    private void startRandomPanZoom(MediaItemDrawable mediaItemDrawable) {
        boolean paused;
        PanZoomImageAnim panZoomAnim = null;

        // make sure pan/zoom isn't running on this image
        for (int i = 0, size = panZoomAnims.size(); i < size; i++) {
            PanZoomAnim anim = panZoomAnims.get(i);
            if (!anim.isStopped()) {
                if (mediaItemDrawable == (ImageDrawable)anim.getImageDrawable()) {
                    anim.stop();
                }
            }
        }
        // Refits the drawable to the client area so the width and height read in setAnimationData
        // match the current screen.
        scaleMediaItemToFit(mediaItemDrawable, clientArea);

        // the pan/zoom runs longer than the slide's cycle time
        long duration = cycleTime + 2000 * 3;

        // grab an anim that isn't running. re-allocate new anim if necessary
        for (int i = 0, size = panZoomAnims.size(); i < size; i++) {
            PanZoomImageAnim anim = panZoomAnims.get(i);
            if (anim.isStopped()) {
                panZoomAnim = anim;
                break;
            }
        }

        if (panZoomAnim == null) {
            panZoomAnim = new PanZoomImageAnim();
            panZoomAnims.add(panZoomAnim);
        }

        // State 1 is treated as paused. The new anim is flagged startPaused, and every anim in the
        // pool is stopped before it starts.
        paused = (state == 1);

        setAnimationData(panZoomAnim, mediaItemDrawable, duration);
        panZoomAnim.startPaused = paused;
        if (paused) {
            stopPanZoomAnims();
        }
        panZoomAnim.start();
    }

    /**
     * Chooses the start and end scales from a small random window and the start and end centres
     * from a random offset, then stores them with the given duration on the anim.
     */
    private void setAnimationData(PanZoomImageAnim panZoomAnim, MediaItemDrawable mediaItemDrawable, long duration) {
        float width = mediaItemDrawable.getWidth();
        float height = mediaItemDrawable.getHeight();

        float minZoom = MIN_ZOOM;
        // Example: client width 1920 and image 1280x720 (ratio 1.78, not over 3) gives minZoom
        // 1920/1280 = 1.5. An image 1000 wide gives 1.92, which is capped to 1.77. Portrait
        // images, and images wider than 3:1, keep MIN_ZOOM.
        if (width >= height && !((width / height) > 3)) {
            // for a landscape (non-panoramic) image, zoom to the client width, capped at MIN_ZOOM_THRESHOLD
            minZoom = clientArea.width() / width;
            if (!(minZoom < MIN_ZOOM_THRESHOLD)) {
                minZoom = MIN_ZOOM_THRESHOLD;
            }
        }

        float maxZoom = MAX_ZOOM;
        float maxZoomFromMinZoom = maxZoom - minZoom;
        // The random window is at most 0.4 wide and never goes past MAX_ZOOM. With minZoom 1.5 the
        // window is 0.4, so scales fall in [1.5, 1.9). With minZoom 1.77 it is 0.23.
        float scaleRange = maxZoomFromMinZoom > SCALE_RANGE_LIMIT ? SCALE_RANGE_LIMIT : maxZoomFromMinZoom;

        float startScale = minZoom + (float) (Math.random() * scaleRange);
        float endScale = minZoom + (float) (Math.random() * scaleRange);

        mediaItemDrawable.getRect(originalImageRect);

        scaleRectF(startScale, originalImageRect, startImageRect);
        randomizePositionWithinClientRect(startImageRect, startPos);

        scaleRectF(endScale, originalImageRect, endImageRect);
        randomizePositionWithinClientRect(endImageRect, endPos);

        panZoomAnim.setData(mediaItemDrawable, startScale, endScale, startPos, endPos, duration);
    }

    /**
     * Scales a rect about its own centre. Example: (0,0,100,50) at scale 2 gives (-50,-25,150,75),
     * with the centre still at (50,25).
     */
    private static void scaleRectF(float scale, RectF inRect, RectF outRect) {
        float w = (inRect.width() / 2) * scale;
        float h = (inRect.height() / 2) * scale;

        float cX = inRect.centerX();
        float cY = inRect.centerY();

        outRect.set(cX - w, cY - h, cX + w, cY + h);
    }

    @Override
    protected final MediaItemDrawable initItem(MediaItem screenSaverSlide) {
        // init media item
        final Blur4Material material = new Blur4Material();
        // The material and drawable point at each other: the drawable is created with the
        // material, and the material's imageDrawable is set below.
        MediaItemDrawable drawable = mediaItemDrawableFactory.createMediaItemDrawable(screenSaverSlide, material);
        drawable.setAlphaEnabled();
        drawable.setEnableBrightnesAnim();
        scaleMediaItemToFit(drawable, clientArea);
        material.imageDrawable = drawable;
        return drawable;
    }

    /**
     * Given a Rect with the image's location in world coordinates, find a random location for the image to move
     * to where it will always be within the client area.
     *
     * @param p RectF representing image location and size.
     * @param pointF random point output
     */
    private void randomizePositionWithinClientRect(RectF p, float[] pointF) {
        // The range is twice how far the scaled rect sticks out past the client's top (or left)
        // edge, and 0 if it does not. Example: client left 0 and rect left -50 give xRange 100, so
        // the centre moves by an amount in [-50, 50).
        float yRange = Math.max(0, clientArea.top - p.top) * 2;
        float xRange = Math.max(0, clientArea.left - p.left) * 2;

        // generate centered random offsets, and add them here
        // to get the random position
        float xOffset = (float) (Math.random() * xRange) - xRange / 2;
        float yOffset = (float) (Math.random() * yRange) - yRange / 2;

        pointF[0] = p.centerX() + xOffset;
        pointF[1] = p.centerY() + yOffset;
    }

    @Override
    protected final long getTransitionTime() {
        // Fade length in milliseconds.
        return 3000;
    }

    @Override
    public final void setSpeed(SlideSpeed speed) {
        switch (speed) {
        case FAST:
            cycleTime = 4000;
            break;

        case MEDIUM:
            cycleTime = 6000;
            break;

        case SLOW:
        // Any speed other than FAST or MEDIUM falls through to the slow 14000 ms cycle.
        default:
            cycleTime = 14000;
            break;
        }
    }

    @Override
    protected final void onScreenSaverResume() {
        super.onScreenSaverResume();

        // restart any anims that were paused
        for (int i = 0, size = panZoomAnims.size(); i < size; i++) {
            AbstractAnim panZoomAnim = panZoomAnims.get(i);
            // Anims in state 3 are moved back to state 1. The write is made while holding the
            // anim's stateLock.
            if (panZoomAnim.state == 3) {
                synchronized (panZoomAnim.stateLock) {
                    panZoomAnim.state = 1;
                }
            }
        }
    }

    @Override
    protected final void onScreenSaverPause() {
        super.onScreenSaverPause();

        // pause all anims
        for (int i = 0, size = panZoomAnims.size(); i < size; i++) {
            PanZoomImageAnim panZoomAnim = panZoomAnims.get(i);
            // Only anims that are not stopped are paused, so stopped pool entries stay free for
            // reuse.
            if (!panZoomAnim.isStopped()) {
                panZoomAnim.pause();
            }
        }
    }

    @Override
    protected final void stopTransitionAnims() {
        super.stopTransitionAnims();
    }
}
